/*
 * Robolectric tests of the connect and disconnect paths against a fake strongSwan service binder.
 * start() loads the bundled servers, selects a free one and binds the connection manager.
 * vpnScreen() then builds MainActivity. A tap starts VpnProfileControlActivity, and runEngine runs
 * that intent so the engine reaches its state. The tests check the profile, the installed CA, the
 * "disrupter" stop work, the analytics events and the status text, plus the error paths for a
 * missing server, a bad certificate and an unknown profile.
 */
package com.fenvedex.freevpn

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.services.AppStorage
import app.vpn.ServerRepository
import app.vpn.VpnConnectionManager
import com.amplitude.api.LoggedEvents
import com.fenvedex.freevpn.custom_view.VpnButton
import com.fenvedex.travelvpn.utils.StopConnectionWorker
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.strongswan.android.data.VpnProfileDataSource
import org.strongswan.android.logic.VpnStateService.State
import org.strongswan.android.ui.VpnProfileControlActivity

class ConnectionTest : HostedTest() {
    /**
     * Created with the test instance. The tests read its state to see what the engine did.
     */
    private val engine = handVpnServiceBinder()
    private val storage get() = get<AppStorage>()
    /**
     * Re-read on every use. It fails with a null error if no server is selected.
     */
    private val server get() = get<ServerRepository>().selectedServer.value!!
    private lateinit var main: MainActivity
    private val vpnButton get() = main.findViewById<VpnButton>(R.id.vpnButton)
    private val button get() = vpnButton.getChildAt(0) as Button
    private val status get() = main.findViewById<TextView>(R.id.connectionStatus).text.toString()
    /**
     * Blocks on the future and returns every work item tagged "disrupter", whatever its state.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosByTag("disrupter").get()

    /** The app as the splash leaves it: servers loaded, the engine bound; a free server chosen. */
    private fun start(select: Boolean = true) {
        // The synchronous WorkManager is set up before anything can enqueue work.
        syncWorkManager()
        storage.isAskTrial = true
        val servers = get<ServerRepository>()
        servers.refreshServers()
        idle()
        // The first server that is not private in the bundled list.
        if (select) servers.selectServer(servers.serverList.value!!.first { !it.isPrivate })
        // Bound after the servers load, then left to idle so the binding completes before any
        // screen is built.
        get<VpnConnectionManager>().bind()
        idle()
    }

    private fun vpnScreen(select: Boolean = true) {
        start(select)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /** The host runs the activity the app started. */
    private fun runEngine(intent: Intent) {
        // Runs the intent the app started, as the system would, so the engine starts or fails.
        Robolectric.buildActivity(VpnProfileControlActivity::class.java, intent).setup()
        idle()
    }

    private fun tapConnect() {
        // A tap should show "Connecting" at once and make the button's second child visible.
        button.performClick()
        assertEquals("Connecting", button.text)
        assertEquals(View.VISIBLE, vpnButton.getChildAt(1).visibility)
    }

    /** Waits out the button's 2 s and the RxJava hop for the activity the app starts. */
    private fun started(): Intent {
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    private fun connect(): Intent {
        vpnScreen()
        tapConnect()
        val started = started()
        runEngine(started)
        // Connected shows only after the engine reports its state back to the button.
        waitFor { button.text == "Connected" }
        return started
    }

    @Test
    fun connectStoresTheCaAddsTheProfileStartsTheEngineAndShowsConnected() {
        LoggedEvents.clear()
        val started = connect()

        assertTrue("vpn_start" in LoggedEvents.types())
        val ca = CertificateFactory.getInstance("X.509")
            .generateCertificate(storage.getServerConfig(server.countryName).substringAfter("\n").byteInputStream())
        // load(null, null) opens the local certificate store. A non-null alias means the server CA
        // was installed there.
        val store = KeyStore.getInstance("LocalCertificateStore").apply { load(null, null) }
        assertNotNull(store.getCertificateAlias(ca))
        assertEquals(VpnProfileControlActivity.START_PROFILE, started.action)
        val id = started.getStringExtra(VpnProfileControlActivity.VPN_PROFILE_ID)!!
        val profile = VpnProfileDataSource(app).getVpnProfile(id)!!
        assertEquals(server.ip, profile.gateway)
        assertEquals(storage.getServerConfig(server.countryName).lines().first(), profile.username)
        assertEquals("IKEV2_EAP", profile.vpnType.toString())
        // One disrupter work item is queued for a free user's session.
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
        assertTrue(storage.connectTimestamp > 0)
        assertEquals(State.CONNECTED, engine.state)
        assertEquals("Connected", status)
    }

    @Test
    fun aTapWhileDisconnectingStartsAConnect() {
        vpnScreen()
        // Forces the button into Disconnecting. A tap should still start a connect.
        vpnButton.setRealVpnState(VpnConnectionManager.ConnectionState.Disconnecting)
        tapConnect()
        assertEquals(VpnProfileControlActivity.START_PROFILE, started().action)
    }

    @Test
    fun paidUserConnectsWithoutAStopTimer() {
        start()
        storage.setUserPaid(true)
        // connect() is called directly, without the screen. A paid user gets no disrupter work.
        get<VpnConnectionManager>().connect()
        started()
        assertTrue(work().isEmpty())
    }

    @Test
    fun disconnectDialogStopsTheEngineAndCancelsTheStopTimer() {
        connect()
        LoggedEvents.clear()
        // A tap while connected opens the disconnect dialog destination instead of stopping.
        button.performClick()
        idle()
        val nav = main.findNavController(R.id.nav_host_fragment)
        assertEquals(R.id.disconnectDialog, nav.currentDestination!!.id)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnDisconnect).performClick()
        idle()

        // The dialog's disconnect stops the engine and cancels the stop timer work.
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
        assertTrue("vpn_stop" in LoggedEvents.types())
        assertEquals(State.DISABLED, engine.state)
        waitFor { button.text == "Connect" }
    }

    @Test
    fun freeSessionStopWorkerStopsTheVpnThroughApp() {
        start()
        get<VpnConnectionManager>().connect()
        runEngine(started())
        assertEquals(State.CONNECTED, engine.state)

        // The worker is enqueued directly and must succeed and leave the engine no longer
        // connected.
        val request = OneTimeWorkRequest.from(StopConnectionWorker::class.java)
        WorkManager.getInstance(app).enqueue(request).result.get()
        idle()
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(request.id).get()!!.state)
        assertNotEquals(State.CONNECTED, engine.state)
    }

    @Test
    fun noServerSelectedOpensTheServerList() {
        vpnScreen(select = false)
        tapConnect()
        val nav = main.findNavController(R.id.nav_host_fragment)
        // With no selection, the tap leads to the server list instead of the engine.
        waitFor { nav.currentDestination!!.id == R.id.serversFragment }
    }

    /** Nothing is started without a certificate, so no engine error hides the message. */
    @Test
    fun aConfigThatIsNotACertificateIsReportedAndCleared() {
        vpnScreen()
        // A config that does not parse as a certificate. Its first line is not checked here.
        storage.setServerConfig(server.countryName, "not a certificate")
        tapConnect()
        // The failed install clears the stored config to "".
        waitFor { storage.getServerConfig(server.countryName) == "" }
        idle()
        assertEquals("Error installing certificate. Try again!", status)
        assertEquals("Error installing ike cert.", storage.lastError)
    }

    @Test
    fun anEngineErrorIsShownAndLoggedOnce() {
        vpnScreen()
        LoggedEvents.clear()
        // An id no stored profile has, so the engine fails. Running it twice checks that the
        // failure event is logged only once.
        val unknown = Intent(app, VpnProfileControlActivity::class.java)
            .setAction(VpnProfileControlActivity.START_PROFILE)
            .putExtra(VpnProfileControlActivity.VPN_PROFILE_ID, UUID.randomUUID().toString())
        runEngine(unknown)
        assertEquals("GENERIC_ERROR : try to connect to another server!", status)
        runEngine(unknown)
        assertEquals(1, LoggedEvents.types().count { it == "vpn_start_failed" })
    }
}
