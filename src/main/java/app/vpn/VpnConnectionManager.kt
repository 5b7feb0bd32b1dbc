/*
 * Starts and stops strongSwan IKEv2 VPN connections and reports their progress through two
 * LiveData fields. connect() reads the selected server's config on an IO thread. Back on the main
 * thread it stores the config's CA certificate, saves a VPN profile and launches
 * VpnProfileControlActivity with that profile's UUID. For unpaid users it also schedules a delayed
 * StopConnectionWorker. State comes back only after bind() has connected to VpnStateService, whose
 * listener maps service states to connectionState and statusMessage. release() undoes the binding.
 */
package app.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.lifecycle.MutableLiveData
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.services.AnalyticsManager
import app.services.AppStorage
import com.fenvedex.freevpn.R
import com.fenvedex.freevpn.model.Server
import com.fenvedex.travelvpn.utils.StopConnectionWorker
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.TimeUnit
import org.strongswan.android.data.VpnProfile
import org.strongswan.android.data.VpnProfileDataSource
import org.strongswan.android.data.VpnType
import org.strongswan.android.logic.TrustedCertificateManager
import org.strongswan.android.logic.VpnStateService
import org.strongswan.android.ui.VpnProfileControlActivity

class VpnConnectionManager(
    private val context: Context,
    private val storageProvider: AppStorage,
    private val serversProvider: ServerRepository,
    private val analyticsManager: AnalyticsManager
) {
    enum class ConnectionState {
        Connected, Disconnected, Connecting, Disconnecting
    }

    /**
     * Stays empty until the bound service first reports a state; written with postValue so any
     * thread may update it.
     */
    val connectionState = MutableLiveData<ConnectionState>()
    val statusMessage = MutableLiveData<String>()
    private var vpnService: VpnStateService? = null
    /**
     * Name of the last error already reported. connect() clears it, so the same error on a later
     * connection attempt is shown and logged again.
     */
    private var lastError = ""
    /**
     * Each callback re-reads the whole service state and error instead of using event details.
     */
    private val stateListener = VpnStateService.VpnStateListener {
        updateConnectionState()
    }
    /**
     * Kept so release() can unbind the same connection object that bindVpnService() registered.
     */
    private var serviceConnection: ServiceConnection? = null

    private fun scheduleStopWorker() {
        // Cancelling first leaves at most one pending "disrupter" work item, and paid users end up
        // with none, because the cancel runs before the early return.
        cancelStopWork()
        if (storageProvider.isUserPaid) return
        // Disconnects free users after 3 hours
        val worker = OneTimeWorkRequest.Builder(StopConnectionWorker::class.java)
            .setInitialDelay(10800000L, TimeUnit.MILLISECONDS)
            .addTag("disrupter")
            .build()
        WorkManager.getInstance(context).enqueue(worker)
    }

    private fun cancelStopWork() {
        WorkManager.getInstance(context).cancelAllWorkByTag("disrupter")
    }

    /**
     * Both DISABLED and DISCONNECTING show the disconnected text. With no bound service neither
     * state nor error changes, since errorState is then null and msg stays empty.
     */
    private fun updateConnectionState() {
        when (vpnService?.state) {
            VpnStateService.State.DISABLED -> {
                setConnectionState(ConnectionState.Disconnected)
                showMessage(context.getString(R.string.state_disconnected))
            }
            VpnStateService.State.CONNECTED -> {
                setConnectionState(ConnectionState.Connected)
                showMessage(context.getString(R.string.state_connected))
            }
            VpnStateService.State.CONNECTING -> {
                setConnectionState(ConnectionState.Connecting)
                showMessage(context.getString(R.string.state_auth))
            }
            VpnStateService.State.DISCONNECTING -> {
                setConnectionState(ConnectionState.Disconnecting)
                showMessage(context.getString(R.string.state_disconnected))
            }
            null -> {}
        }
        val errorState = vpnService?.errorState
        val msg = if (errorState != null && errorState != VpnStateService.ErrorState.NO_ERROR) errorState.name else ""

        // An error is reported only when it differs from the last one, so repeated listener
        // callbacks during one failing attempt show and log it once; connect() resets lastError to
        // allow reporting again.
        if (msg.isNotEmpty() && msg != lastError) {
            lastError = msg
            showMessage(msg + " : try to connect to another server!")
            val bundle = Bundle().apply {
                putString("error msg", msg)
                putString(
                    "server",
                    serversProvider.selectedServer.value?.countryName ?: "null LD value"
                )
            }
            analyticsManager.logEventWithParams("vpn_start_failed", bundle)
        }
    }

    private fun installIkeCertificate(config: String, selectedServer: Server): String {
        // The config is a "user_..." line followed by the CA certificate.
        val username = "user_" + config.substringAfter("user_").substringBefore("\n")
        val caCert = config.substringAfter(username)
        return try {
            val ks = KeyStore.getInstance("LocalCertificateStore")
            ks.load(null, null)
            val factory = CertificateFactory.getInstance("X.509")
            val cert = factory.generateCertificate(caCert.byteInputStream()) as X509Certificate
            ks.setCertificateEntry(null, cert)
            // Called after the new certificate is stored so the manager rebuilds its certificate
            // list, including the new entry.
            TrustedCertificateManager.getInstance().reset()

            val dataSource = VpnProfileDataSource(context)
            dataSource.open()
            val profile = VpnProfile().apply {
                name = selectedServer.countryName
                this.username = username
                password = "VPN_PASSWORD_PLACEHOLDER"
                vpnType = VpnType.IKEV2_EAP
                gateway = selectedServer.ip
                flags = 0
                selectedAppsHandling = VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE
            }
            dataSource.insertProfile(profile)
            dataSource.close()
            // The saved profile's UUID is what startVpnActivity passes to
            // VpnProfileControlActivity to pick the profile.
            profile.uuid.toString()
        } catch (e: Exception) {
            serversProvider.clearConfig(selectedServer)
            storageProvider.lastError = "Error installing ike cert."
            statusMessage.postValue("Error installing certificate. Try again!")
            val bundle = Bundle().apply {
                putString("where", "install ike ${VpnConnectionManager::class.java.name}")
                putString("server_name", selectedServer.countryName)
                putString("error_msg", e.message)
            }
            analyticsManager.logEventWithParams("Exception_Catch", bundle)
            ""
        }
    }

    fun connect() {
        lastError = ""
        // A running or pending connection is torn down first, which also logs a vpn_stop event
        // before the new attempt.
        if (connectionState.value == ConnectionState.Connected || connectionState.value == ConnectionState.Connecting) disconnectVpn()
        connectToServer()
    }

    private fun connectToServer() {
        val selectedServer = serversProvider.selectedServer.value
        if (selectedServer == null) {
            statusMessage.postValue("Server is not selected. Restart your app and try again!")
            return
        }
        // defer reads selectedConfig at subscribe time on the IO thread. A null config makes
        // Single.just throw inside defer, so it arrives at handleConnectError instead of crashing.
        Single.defer { createServerRequest() }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ config -> startVpnActivity(selectedServer, config) }, { handleConnectError(selectedServer, it) })
    }

    private fun createServerRequest(): SingleSource<String?> {
        return Single.just(serversProvider.selectedConfig)
    }

    private fun startVpnActivity(selectedServer: Server, config: String?) {
        val bundle = Bundle().apply {
            putString("server_name", selectedServer.countryName)
            putString("is_paid", selectedServer.isPrivate.toString())
        }
        // vpn_start is logged before installation, so it is recorded even when the certificate
        // step fails.
        analyticsManager.logEventWithParams("vpn_start", bundle)
        val uuid = installIkeCertificate(config!!, selectedServer)
        // An empty UUID means installIkeCertificate already reported the failure, so no timer is
        // scheduled and no activity is started.
        if (uuid.isEmpty()) return
        scheduleStopWorker()
        Intent(context, VpnProfileControlActivity::class.java).apply {
            action = VpnProfileControlActivity.START_PROFILE
            putExtra(VpnProfileControlActivity.VPN_PROFILE_ID, uuid)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }.also {
            context.startActivity(it)
            // Records when the start activity was launched, not when the tunnel actually came up.
            storageProvider.connectTimestamp = Date().time
        }
    }

    private fun handleConnectError(selectedServer: Server, e: Throwable) {
        // Any stop timer is dropped and the server's cached config is cleared before the failure
        // is shown and logged.
        cancelStopWork()
        serversProvider.clearConfig(selectedServer)
        storageProvider.lastError = "Error starting ike profile: $selectedServer"
        statusMessage.postValue("Can't connect to selected location. Restart your app and try again!")
        val bundle = Bundle().apply {
            putString("server_name", selectedServer.countryName)
            putString("error_msg", e.message)
            putString("status_msg", statusMessage.value)
        }
        analyticsManager.logEventWithParams("vpn_start_failed", bundle)
    }

    /**
     * Must be called before any state reaches connectionState or statusMessage, because those
     * updates come only through the bound service's listener.
     */
    fun bind() {
        bindVpnService()
    }

    fun release() {
        // Unbinds and unregisters the listener, so no further state updates arrive until bind() is
        // called again.
        serviceConnection?.also { context.unbindService(it) }
        vpnService?.unregisterListener(stateListener)
        vpnService = null
    }

    private fun bindVpnService() {
        (object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                vpnService = (service as VpnStateService.LocalBinder).service
                // The current state is read once before the listener is registered, so the UI
                // shows the existing state and not only later changes.
                updateConnectionState()
                vpnService?.registerListener(stateListener)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                vpnService = null
            }
        }).also { serviceConnection = it }

        context.bindService(Intent(context, VpnStateService::class.java),
            serviceConnection as ServiceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Unlike the disconnect inside connect(), this also cancels the scheduled stop work.
     */
    fun stop() {
        cancelStopWork()
        disconnectVpn()

    }

    private fun disconnectVpn() {
        // vpn_stop is logged even when no service is bound; the bundle is empty when no server is
        // selected.
        val selectedServer = serversProvider.selectedServer.value
        val bundle = Bundle().apply {
            if (selectedServer != null) {
                putString("server_name", selectedServer.countryName)
                putString("is_paid", selectedServer.isPrivate.toString())
            }
        }
        analyticsManager.logEventWithParams("vpn_stop", bundle)

        vpnService?.disconnect()
    }

    fun setConnectionState(status: ConnectionState) {
        // postValue lets callers on any thread update the state; if several posts occur before the
        // main thread runs, observers see only the last one.
        connectionState.postValue(status)
    }

    fun showMessage(msg: String) {
        // Also reached from updateConnectionState, so service status text and error text share
        // this one field, and the latest post wins.
        statusMessage.postValue(msg)
    }

}
