/*
 * Exposes the repository's server list and selection to the UI and turns a chosen server into a
 * connection attempt.
 */
package app.purchase

import androidx.lifecycle.ViewModel
import app.services.AppStorage
import app.vpn.ServerRepository
import app.vpn.VpnConnectionManager
import com.fenvedex.freevpn.model.Server

class ServerListViewModel(
    private val storage: AppStorage,
    private val serversProvider: ServerRepository,
    private val vpnConnectionProvider: VpnConnectionManager,
    private val storageProvider: AppStorage
) : ViewModel() {
    val servers = serversProvider.serverList
    val selectedServer = serversProvider.selectedServer

    fun isPurchased() = storage.isUserPaid

    fun selectServer(server: Server) {
        serversProvider.selectServer(server)
        // The selection is read back after selectServer; if it is still null, Disconnected is
        // posted instead of calling connect.
        if (selectedServer.value == null) {
            vpnConnectionProvider.connectionState.postValue(VpnConnectionManager.ConnectionState.Disconnected)
        } else {
            vpnConnectionProvider.connect()
        }
    }

    fun refreshServers() = serversProvider.refreshServers()
}
