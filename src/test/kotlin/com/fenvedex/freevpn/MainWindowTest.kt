/*
 * Robolectric tests for MainActivity's shell: drawer entries and the drawer lock mode, the toolbar
 * menu for each destination, what a Connected state triggers, and clearing the cache on stop. Each
 * test sets isAskTrial first, so launching lands on vpnFragment, and clears LoggedEvents. The
 * helpers read the NavController of nav_host_fragment and the lock mode of the START drawer. They
 * pop the back stack directly, and use reflection to read or replace MainActivity's private
 * reviewManager and reviewInfo fields. The review test swaps in a FakeReviewManager, so the in-app
 * review path can run without Play services.
 */
package com.fenvedex.freevpn

import android.content.Intent
import android.os.Environment
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import app.purchase.VpnFragmentDirections
import app.services.AppStorage
import app.vpn.VpnConnectionManager
import app.vpn.VpnConnectionManager.ConnectionState.Connected
import com.amplitude.api.LoggedEvents
import com.fenvedex.freevpn.browser.BrowserActivity
import com.google.android.play.core.review.testing.FakeReviewManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

class MainWindowTest : HostedTest() {

    @Before
    fun vpnScreenFirst() {
        get<AppStorage>().isAskTrial = true
        LoggedEvents.clear()
    }

    /**
     * Returns the controller instead of the activity, so leavingClearsTheCacheDirectories can
     * drive pause and stop itself.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    private fun MainActivity.nav() = findNavController(R.id.nav_host_fragment)
    private fun MainActivity.at() = nav().currentDestination!!.id
    private fun MainActivity.lock() = findViewById<DrawerLayout>(R.id.drawerLayout).getDrawerLockMode(GravityCompat.START)
    private fun MainActivity.tap(id: Int) { findViewById<android.view.View>(id).performClick(); idle() }
    /**
     * Pops the NavController back stack directly instead of sending a system back press.
     */
    private fun MainActivity.back() { nav().popBackStack(); idle() }
    /**
     * getDeclaredField finds only fields declared on MainActivity itself. isAccessible lets the
     * test read and write private ones.
     */
    private fun MainActivity.field(name: String) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun drawerEntriesOpenTheirScreensOnlyFromTheVpnScreen() {
        val main = launch().get()
        assertEquals(R.id.vpnFragment, main.at())
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, main.lock())
        assertTrue(main.findViewById<TextView>(R.id.versionText).text.startsWith("version"))

        main.tap(R.id.connectButton)
        assertEquals(R.id.feedbackFragment, main.at())
        // The default is true, so this passes only if the argument is present and false.
        assertFalse(main.nav().currentBackStackEntry!!.arguments!!.getBoolean("isConnected", true))
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, main.lock())
        // From the feedback screen, each of the four entries is tapped. The destination must stay
        // the same and no activity may start.
        for (id in listOf(R.id.connectButton, R.id.disconnectButton, R.id.secondActionButton, R.id.settingsButton))
            main.tap(id)
        assertEquals(R.id.feedbackFragment, main.at())
        assertNull(shadowOf(app).nextStartedActivity)
        main.back()
        // The Connected state is set directly on the manager with no engine, so the next feedback
        // screen gets isConnected set to true.
        get<VpnConnectionManager>().setConnectionState(Connected); idle()
        main.tap(R.id.connectButton)
        assertTrue(main.nav().currentBackStackEntry!!.arguments!!.getBoolean("isConnected"))
        main.back()
        // Back on vpnFragment, the drawer is unlocked again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, main.lock())

        main.tap(R.id.disconnectButton)
        assertEquals(R.id.disconnectDialog, main.at())
        main.back()

        main.tap(R.id.settingsButton)
        assertEquals(R.id.protocolsFragment, main.at())
        assertTrue("PROTO_screen_open" in LoggedEvents.types())
        main.back()

        main.tap(R.id.secondActionButton)
        assertEquals(R.id.vpnFragment, main.at())
        // secondActionButton starts BrowserActivity while the navigation stays on vpnFragment.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, started).setup().get()
        // The WebView is the first child of the content frame, and its first load is the
        // browser_start_page string.
        val web = browser.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(browser.getString(R.string.browser_start_page), shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun toolbarSharesOnVpnScreenOffersRefreshOnServersHidesOnPurchase() {
        val main = launch().get()
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(toolbar.menu.performIdentifierAction(R.id.menuShare, 0))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent in EXTRA_INTENT, and the shared text sits inside that
        // inner intent.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(main.getString(R.string.share_text)))
        assertTrue(text.contains("https://play.google.com/store/apps/details?id="))
        assertTrue("btn_share_click" in LoggedEvents.types())

        // On the servers screen the menu offers refresh and no share item.
        main.nav().navigate(VpnFragmentDirections.actionToServers()); idle()
        assertNotNull(toolbar.menu.findItem(R.id.menuRefresh))
        assertNull(toolbar.menu.findItem(R.id.menuShare))
        // The purchase screen hides the toolbar, and popping back to servers shows it again.
        main.nav().navigate(R.id.action_serversFragment_to_purchaseFragment); idle()
        assertFalse(toolbar.isShown)
        main.back()
        assertTrue(toolbar.isShown)
    }

    @Test
    fun connectedShowsTheReviewOnceElseTriesTheInterstitial() {
        val main = launch().get()
        assertNotNull(main.field("reviewManager").get(main))
        val connection = get<VpnConnectionManager>()
        // With no ad loaded in tests, an interstitial attempt shows up only as this log line.
        val adTried = { ShadowLog.getLogs().any { it.msg == "The interstitial ad wasn't ready yet." } }
        assertFalse(adTried())

        // A review flow is prepared at launch but reviewInfo is still unset, so Connected falls
        // through to the interstitial.
        connection.setConnectionState(Connected); idle()
        assertTrue(adTried())
        assertFalse(get<AppStorage>().isRateUsClicked)

        // The fake manager and the ReviewInfo from its requestReviewFlow are injected, so the next
        // Connected shows the review flow instead.
        val fake = FakeReviewManager(main)
        main.field("reviewManager").set(main, fake)
        main.field("reviewInfo").set(main, fake.requestReviewFlow().result)
        // The log is cleared so adTried reflects only the next state change.
        ShadowLog.clear()
        connection.setConnectionState(Connected); idle()
        assertFalse(adTried())
        assertTrue(get<AppStorage>().isRateUsClicked)
        assertEquals(1, LoggedEvents.types().count { it == "RATE_US_native_dialog_showed" })

        // On the third Connected the review is not shown again: the event count stays at 1 and the
        // interstitial is tried once more.
        connection.setConnectionState(Connected); idle()
        assertTrue(adTried())
        assertEquals(1, LoggedEvents.types().count { it == "RATE_US_native_dialog_showed" })
    }

    @Test
    fun noReviewIsRequestedOnceTheUserWasAsked() {
        get<AppStorage>().setRateUsClicked()
        val main = launch().get()
        // Once isRateUsClicked is set, no review manager is created at launch.
        assertNull(main.field("reviewManager").get(main))
    }

    @Test
    fun leavingClearsTheCacheDirectories() {
        val controller = launch()
        // External storage is marked as mounted, so that externalCacheDir is not null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val files = listOf(app.cacheDir, app.externalCacheDir!!).map { File(it, "page.tmp").apply { writeText("x") } }
        // Pausing and then stopping the activity removes the files from both cache directories.
        controller.pause().stop()
        assertTrue(files.none { it.exists() })
    }
}
