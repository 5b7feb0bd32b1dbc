/*
 * Robolectric tests for the server list: how rows show each server, what tapping a free or private
 * server does, whether a selection survives a rebuilt repository, and the delay of the toolbar
 * refresh. openList can launch MainActivity on the VPN screen with the list already loaded, or
 * reuse the current activity when launch is false. It then taps the server row and forces a
 * measure and layout of the RecyclerView, so there is one child view per server. Rows and servers
 * are matched by index, which assumes the adapter keeps the repository's order.
 */
package com.fenvedex.freevpn

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.services.AppStorage
import app.vpn.ServerRepository
import com.amplitude.api.LoggedEvents
import com.fenvedex.freevpn.model.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.strongswan.android.ui.VpnProfileControlActivity
import java.time.Duration

class ServersTest : HostedTest() {
    private val repo get() = get<ServerRepository>()
    /**
     * Throws if refreshServers has not loaded the list yet.
     */
    private val servers get() = repo.serverList.value!!
    /**
     * Set by openList when launch is true. A call with launch set to false reuses it.
     */
    private lateinit var main: MainActivity
    private val dest get() = main.findNavController(R.id.nav_host_fragment).currentDestination!!.id

    /** Starts on the VPN screen with the list loaded, taps the server row; returns the list's rows. */
    private fun openList(launch: Boolean = true): List<View> {
        if (launch) {
            get<AppStorage>().isAskTrial = true
            repo.refreshServers()
            main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idle()
        }
        main.findViewById<View>(R.id.serverSelectLayout).performClick()
        idle()
        assertEquals(R.id.serversFragment, dest)
        val rv = main.findViewById<RecyclerView>(R.id.rvServers)
        // An exact 1000 by 5000 pixel size gives room to lay out a row for every server.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 5000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Drawables from the same resource share one constant state, so equal states mean the same
     * icon resource.
     */
    private fun ImageView.shows(res: Int) = drawable.constantState == main.getDrawable(res)!!.constantState

    @Test
    fun tappingAFreeServerSelectsItConnectsAndShowsItOnTheVpnScreen() {
        handVpnServiceBinder()
        syncWorkManager()
        val rows = openList()
        assertEquals(servers.size, rows.size)
        assertTrue(servers.any { it.isPrivate } && servers.any { !it.isVisible })
        servers.zip(rows).forEach { (s, row) ->
            assertEquals(s.countryName, row.findViewById<TextView>(R.id.tvName).text)
            assertTrue(row.findViewById<ImageView>(R.id.ivIcon).shows(s.icon))
            // For each row: tvFree shows only for free servers, tvVip only for private ones, and
            // tvDebug only for hidden ones. Before any selection, no row is marked as selected.
            assertEquals(listOf(!s.isPrivate, s.isPrivate, !s.isVisible, false),
                listOf(R.id.tvFree, R.id.tvVip, R.id.tvDebug, R.id.ivSelected).map { row.shown(it) })
        }

        // Picks the first free, visible server whose icon is not ic_optimal.
        val i = servers.indexOfFirst { !it.isPrivate && it.isVisible && it.icon != R.drawable.ic_optimal }
        val server = servers[i]
        LoggedEvents.clear()
        rows[i].performClick()
        idle()

        assertEquals(server.countryName, get<AppStorage>().selectedServer)
        // Each logged event is a pair of its name and its property map.
        val logged = LoggedEvents.events().single { it.first == "on_server_selected" }.second
        assertEquals(server.countryName, logged["server_name"])
        // The selection starts a connection, which opens VpnProfileControlActivity from another
        // thread, so the test polls for it.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(VpnProfileControlActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(R.id.vpnFragment, dest)
        assertEquals(server.countryName, main.findViewById<TextView>(R.id.countryName).text)
        assertEquals(server.ip, main.findViewById<TextView>(R.id.serverIp).text)
        assertTrue(main.findViewById<ImageView>(R.id.countryFlag).shows(server.icon))

        // The list is reopened in the same activity, and only the chosen server's row is marked.
        val marked = openList(launch = false).map { it.shown(R.id.ivSelected) }
        assertEquals(servers.map { it == server }, marked)
    }

    @Test
    fun aPrivateServerTappedWhileUnpaidOpensThePurchaseScreenAndSelectsNothing() {
        val rows = openList()
        LoggedEvents.clear()
        rows[servers.indexOfFirst { it.isPrivate }].performClick()
        idle()

        assertEquals(R.id.purchaseFragment, dest)
        assertNull(repo.selectedServer.value)
        // Nothing is stored: selectedServer stays as the empty string it had before.
        assertEquals("", get<AppStorage>().selectedServer)
        assertTrue("on_server_selected" !in LoggedEvents.types())
    }

    @Test
    fun theStoredSelectionIsRestoredAfterARestartWhileAServerNoLongerListedIsDropped() {
        repo.refreshServers()
        idle()
        // Needs at least three servers in the loaded list.
        val chosen = servers[2]
        repo.selectServer(chosen)

        // Builds a new ServerRepository with its own AppStorage on the same app, so only the
        // stored server name can carry the selection over.
        fun restart(): Server? = ServerRepository(app, AppStorage(app)).run { refreshServers(); idle(); selectedServer.value }
        assertEquals(chosen, restart())
        // A stored name that matches no listed server leads to no selection after the reload.
        get<AppStorage>().selectedServer = "Atlantis"
        assertNull(restart())
    }

    @Test
    fun toolbarRefreshShowsTheLoadingOverlayAndReloadsTheList3sLater() {
        openList()
        val before = servers
        val loading = main.findViewById<View>(R.id.rlLoading)
        assertTrue(loading.visibility != View.VISIBLE)

        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menuRefresh, 0)
        val looper = shadowOf(Looper.getMainLooper())
        // At 2900 ms the overlay is showing and the list is still the same object. After 200 ms
        // more, 3100 ms in all, a new list with equal content has replaced it and the overlay is
        // gone.
        looper.idleFor(Duration.ofMillis(2900))
        assertEquals(View.VISIBLE, loading.visibility)
        assertSame(before, servers)

        looper.idleFor(Duration.ofMillis(200))
        idle()
        assertNotSame(before, servers)
        assertEquals(before, servers)
        assertEquals(View.GONE, loading.visibility)
    }
}
