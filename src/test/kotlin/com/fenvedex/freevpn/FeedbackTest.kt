/*
 * Robolectric tests for the feedback form and the like/dislike bar on the VPN screen, checked
 * through what lands in the "feedback" node of Firebase Realtime Database, LoggedEvents,
 * AppStorage and the visible layouts. Before each test, the node and the event log are emptied and
 * isAskTrial is set, so MainActivity opens on the VPN screen and not on the first-run purchase
 * screen. The helpers idle the main looper after building the activity and after each tap, so that
 * navigation and posted UI work have run before a test asserts. connectedMain hands Robolectric
 * the VpnStateService binder, binds VpnConnectionManager to it and has the engine connect. It then
 * waits until the manager reports Connected, which the experience bar tests need.
 */
package com.fenvedex.freevpn

import android.content.Intent
import android.content.pm.*
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.navigation.findNavController
import app.services.AppStorage
import app.vpn.VpnConnectionManager
import app.vpn.VpnConnectionManager.ConnectionState.Connected
import com.amplitude.api.LoggedEvents
import com.google.firebase.database.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.strongswan.android.data.VpnProfile
import org.strongswan.android.data.VpnProfileDataSource

class FeedbackTest : HostedTest() {
    /**
     * A getter, so each access resolves the reference from the FirebaseDatabase instance current
     * at that moment.
     */
    private val feedback get() = FirebaseDatabase.getInstance().getReference("feedback")
    private val storage get() = get<AppStorage>()

    @Before
    fun start() {
        feedback.removeValue()
        LoggedEvents.clear()
        storage.isAskTrial = true
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    private fun MainActivity.view(id: Int): View = findViewById(id)
    private fun MainActivity.shown(id: Int) = view(id).visibility == View.VISIBLE
    /**
     * Idling after performClick lets navigation and click callbacks posted to the main looper
     * finish before the caller checks the screen.
     */
    private fun MainActivity.tap(id: Int) = view(id).performClick().also { idle() }
    private fun MainActivity.send(details: String) {
        findViewById<EditText>(R.id.etProblemDetails).setText(details)
        tap(R.id.btnSend)
    }

    @Test
    fun freeFeedbackFromTheDrawerIsStoredLoggedAndShownAsSentAfterOldFreeOnesArePurged() {
        // One free entry and one VIP entry are seeded. After the send, the test expects the old
        // B_FREE entry to be gone and the A_VIP entry left as it was.
        feedback.child("B_FREE_old").setValue("old")
        feedback.child("A_VIP_old").setValue("kept")
        val main = main()
        // On the VPN screen, connectButton leads to the feedback form, the same path
        // MainWindowTest follows to feedbackFragment.
        main.tap(R.id.connectButton)
        main.send("No connection in Berlin")

        val stored = feedback.get().result.value as Map<String, Any?>
        assertEquals("kept", stored["A_VIP_old"])
        val (key, entry) = stored.entries.single { it.key != "A_VIP_old" }
        // The key is B_FREE_, then digit groups of four, two and two, a double underscore, two and
        // two more, another double underscore and the device id. Its shape is
        // B_FREE_dddd_dd_dd__dd_dd__ followed by deviceId.
        assertTrue(key, key.matches(Regex("B_FREE_\\d{4}_\\d\\d_\\d\\d__\\d\\d_\\d\\d__" + storage.deviceId)))
        entry as Map<*, *>
        assertEquals("No connection in Berlin", entry["details_msg"])
        // Every field is stored as a string, so flags are compared with "false" and not with a
        // Boolean.
        assertEquals("1.25", entry["app_version"])
        assertEquals("false", entry["isVpnConnected"])
        assertEquals("false", entry["user_paid"])
        assertTrue("feedback_send" in LoggedEvents.types())
        assertTrue(main.shown(R.id.layoutFeedbackSent) && !main.shown(R.id.layoutFeedbackForm))
        assertTrue(storage.isFeedbackForBuild)
    }

    @Test
    fun emptyDetailsAreRefusedWithAToast() {
        val main = main()
        main.tap(R.id.connectButton)
        main.send("")
        assertEquals(app.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast())
        // A refused send writes nothing, so the node reads as null.
        assertNull(feedback.get().result.value)
        assertFalse(storage.isFeedbackForBuild)
        assertTrue(main.shown(R.id.layoutFeedbackForm))
    }

    @Test
    fun paidFeedbackStaysClosesOffersMailAndReopensAsSent() {
        storage.setUserPaid(true)
        // A resolver registered for a mailto: SENDTO intent gives the app a mail client to find,
        // which it needs to offer mail after a paid send.
        val mailApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp)
        val main = main()
        main.tap(R.id.connectButton)
        assertFalse(main.shown(R.id.etEmail))
        main.send("Slow")

        val stored = feedback.get().result.value as Map<String, Map<*, *>>
        // Paid entries use the A_VIP_ prefix, and the node holds only this one entry.
        assertTrue(stored.keys.single().startsWith("A_VIP_"))
        assertEquals("true", stored.values.single()["user_paid"])
        // After a paid send, navigation goes back to vpnFragment instead of staying on the sent
        // layout.
        assertEquals(R.id.vpnFragment, main.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        assertEquals("Slow", shadowOf(app).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))

        // Opening feedback again after a paid send shows the sent layout and not the form.
        main.tap(R.id.connectButton)
        assertTrue(main.shown(R.id.layoutFeedbackSent) && !main.shown(R.id.layoutFeedbackForm))
    }

    /** A free user whose VPN engine reports connected, on the VPN screen. */
    private fun connectedMain(): MainActivity {
        val engine = handVpnServiceBinder()
        get<VpnConnectionManager>().bind()
        // The engine connects with a default profile that was just inserted, identified by its
        // uuid.
        engine.connect(VpnProfileDataSource(app).insertProfile(VpnProfile()).uuid.toString())
        storage.connectTimestamp = System.currentTimeMillis()
        // The state reaches the manager from the engine off the main thread, so the test polls
        // with waitFor instead of a single idle.
        return main().also { waitFor { get<VpnConnectionManager>().connectionState.value == Connected } }
    }

    @Test
    fun dislikeHidesTheBarStoresTheAnswerAndOpensFeedbackAsConnectedOnce() {
        val main = connectedMain()
        assertTrue(main.shown(R.id.experienceLayout))
        val bar = main.view(R.id.experienceLayout)
        // Both clicks land before any posted work runs. The test expects the outcome of one
        // dislike: the bar hidden and feedbackFragment opened.
        main.view(R.id.dislikeButton).run { performClick(); performClick() } // a quick second tap
        idle()

        assertEquals(View.GONE, bar.visibility)
        assertTrue(storage.experienceBar)
        assertFalse(storage.experienceLiked)
        val entry = main.findNavController(R.id.nav_host_fragment).currentBackStackEntry!!
        assertEquals(R.id.feedbackFragment, entry.destination.id)
        // The argument is true because the manager reports Connected when the button is tapped.
        assertTrue(entry.arguments!!.getBoolean("isConnected"))
    }

    @Test
    fun likeHidesTheBarForGood() {
        val main = connectedMain()
        main.tap(R.id.likeButton)
        assertFalse(main.shown(R.id.experienceLayout))
        assertTrue(storage.experienceBar && storage.experienceLiked)
        // A second MainActivity reads the stored experienceBar flag and keeps the bar hidden.
        assertFalse(main().shown(R.id.experienceLayout)) // not asked again
    }
}
