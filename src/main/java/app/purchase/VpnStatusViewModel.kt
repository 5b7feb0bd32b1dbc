/*
 * Presents purchase state, the selected server and the VPN connection state to the UI, and keeps
 * free-tier and trial flags in AppStorage. Its actions either connect or ask the caller to open
 * the server list, and rating or starting a trial writes flags back to storage.
 */
package app.purchase

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.billing.PurchaseProvider
import app.services.AppStorage
import app.vpn.ServerRepository
import app.vpn.VpnConnectionManager
import java.util.Date

class VpnStatusViewModel(
    private val storageProvider: AppStorage,
    private val serversProvider: ServerRepository,
    private val purchaseProvider: PurchaseProvider,
    private val vpnConnectionProvider: VpnConnectionManager
) : ViewModel() {
    val purchaseStatus = purchaseProvider.isUserPaid
    val selectedServer = serversProvider.selectedServer
    val connectionState = vpnConnectionProvider.connectionState
    val connectionStatus = vpnConnectionProvider.statusMessage

    /**
     * The initial value is computed on first access, not at construction, so it reflects storage
     * as it stands at that moment.
     */
    val freeAccessState by lazy {
        MutableLiveData<Boolean>(isFreeTierAvailable())
    }

    fun isFreeTierAvailable(): Boolean =
        !storageProvider.isUserPaid && !storageProvider.experienceBar && storageProvider.isConnected

    fun connectOrOpenServers(openServers: () -> Unit) {
        if (selectedServer.value == null) {
            openServers()
        } else {
            vpnConnectionProvider.connect()
        }
    }

    fun activateFreeTier(liked: Boolean) {
        storageProvider.experienceBar = true
        storageProvider.experienceLiked = liked
        freeAccessState.value = false
    }

    fun hasActiveSession(): Boolean =
        storageProvider.isAskTrial || storageProvider.isUserPaid

    fun markTrialStarted() {
        storageProvider.isAskTrial = true
        // Stores the current time as milliseconds since the epoch.
        storageProvider.firstAuthTimestamp = Date().time
    }
}
