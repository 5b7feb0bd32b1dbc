/*
 * Checks a first launch end to end under Robolectric: AuthActivity runs until it starts another
 * activity, after which a loaded server list, a disconnected VPN and MainActivity as the target
 * are expected; MainActivity must then open on the purchase screen with the trial flag set, and
 * navigating up reaches the VPN screen.
 */
package com.fenvedex.freevpn

import androidx.navigation.findNavController
import app.services.AppStorage
import app.vpn.ServerRepository
import app.vpn.VpnConnectionManager
import com.fenvedex.freevpn.ui.AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : HostedTest() {

    @Test
    fun splashLoadsThenMainShowsThePurchaseScreenOnceOnTheFirstRun() {
        handVpnServiceBinder()
        Robolectric.buildActivity(AuthActivity::class.java).setup()
        // Peeking leaves the started intent queued, so nextStartedActivity below can still take
        // it.
        waitFor(6000) { shadowOf(app).peekNextStartedActivity() != null }

        assertFalse(get<ServerRepository>().serverList.value.isNullOrEmpty())
        assertEquals(VpnConnectionManager.ConnectionState.Disconnected, get<VpnConnectionManager>().connectionState.value)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        // MainActivity is built from the intent AuthActivity started, so it gets the same extras.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idle()
        val nav = main.findNavController(R.id.nav_host_fragment)
        assertEquals(R.id.purchaseFragment, nav.currentDestination!!.id)
        assertTrue(get<AppStorage>().isAskTrial)

        nav.navigateUp()
        idle()
        assertEquals(R.id.vpnFragment, nav.currentDestination!!.id)
    }
}
