/*
 * Robolectric tests of ads and analytics. They run the splash and main screens, set a fake native
 * ad as the loader would, and check that it is bound and destroyed. They also check that a paid
 * user gets no ad requests, and that an app-open ad is shown and then followed by the main screen.
 * Amplitude events are read back through LoggedEvents, and ad failures through the "ad" log tag.
 * Ad loads in this setup fail with "No fill.", and several assertions count those failures.
 */
package com.fenvedex.freevpn

import android.app.Activity
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.services.AdsManager
import app.services.AnalyticsManager
import app.services.AppStorage
import app.vpn.VpnConnectionManager
import app.vpn.VpnConnectionManager.ConnectionState
import com.amplitude.api.LoggedEvents
import com.fenvedex.freevpn.ui.AuthActivity
import com.fenvedex.travelvpn.utils.AppOpenManager
import com.fenvedex.travelvpn.utils.NativeAdDialogView
import com.fenvedex.travelvpn.utils.NativeAdMainBottomView
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

class AdsAnalyticsTest : HostedTest() {
    /**
     * One fake ad serves both placements. destroyed records the destroy call, and the headline and
     * call to action are the texts that assertBound checks.
     */
    private val ad = object : NativeAd() {
        var destroyed = false
        override val headline = "Fast VPN"
        override val callToAction = "Install"
        override fun destroy() { destroyed = true }
    }

    /**
     * Matches the whole message exactly, not a part of it.
     */
    private fun logged(msg: String) = ShadowLog.getLogsForTag("ad").filter { it.msg == msg }

    /**
     * The view must show the ad's texts in R.id.primary and R.id.cta, and the ad view must hold
     * this same ad instance.
     */
    private fun assertBound(view: View, adView: NativeAdView?) {
        assertEquals("Fast VPN", view.findViewById<TextView>(R.id.primary).text.toString())
        assertEquals("Install", view.findViewById<TextView>(R.id.cta).text.toString())
        assertSame(ad, adView!!.getNativeAd())
    }

    /** ProcessLifecycleOwner's move to the foreground (driven here: its state is static per JVM). */
    private fun processStart() = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).run {
        // ON_STOP comes first because an earlier test may have left the registry started. In that
        // case ON_START alone would not change the state, so no observer would hear of it.
        handleLifecycleEvent(Event.ON_STOP)
        handleLifecycleEvent(Event.ON_START)
    }

    @Test
    fun bothAdsAreRequestedFromTheStartAndALoadedAdIsBoundOnTheVpnScreenAndInTheDialog() {
        // Cleared first, so the counts below only include events from this test.
        LoggedEvents.clear()
        handVpnServiceBinder()
        Robolectric.buildActivity(AuthActivity::class.java).setup()
        waitFor(6000) { shadowOf(app).peekNextStartedActivity() != null }
        val failed = "ad_native_bottom_failed" to mapOf("error msg" to "No fill.")
        // Two identical failure events mean two requests were made during the splash. That is the
        // main-bottom and the dialog placement, both before the main screen exists.
        assertEquals(2, LoggedEvents.events().count { it == failed })

        get<AppStorage>().isAskTrial = true
        // Built from the intent the splash started, as the system would.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val ads = get<AdsManager>()
        ads.getMainBottomAdData().value = ad // as the loader would
        // Lets the LiveData observers bind the ad before the view is read.
        idle()
        val bottom = main.get().findViewById<NativeAdMainBottomView>(R.id.nativeAdMainBottom)
        assertBound(bottom, bottom.nativeAdView)

        // The tap opens the disconnect dialog. Its ad is set afterwards, so its observer already
        // exists.
        main.get().findViewById<View>(R.id.disconnectButton).performClick()
        ads.getDialogAdData().value = ad
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val dialogAd = dialog.findViewById<NativeAdDialogView>(R.id.nativeAdDialog)
        assertBound(dialogAd, dialogAd.nativeAdView)

        // Leaving the dialog and the VPN screen destroys their ads and requests the next, which fail.
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        // Destroying the main screen should destroy the ad and clear both LiveData values.
        main.pause().stop().destroy()
        idle()
        assertTrue(ad.destroyed)
        assertNull(ads.getDialogAdData().value)
        assertNull(ads.getMainBottomAdData().value)
        // Four failures: the two from startup plus the two new requests made when the dialog and
        // the screen went away.
        assertEquals(4, LoggedEvents.events().count { it == failed })
    }

    @Test
    fun aPaidUserGetsNoAdRequestNoAdDataAndNoInterstitial() {
        val ads = get<AdsManager>()
        val storage = get<AppStorage>()
        // The old LiveData is kept so the next assertion can compare identity.
        val shared = ads.getDialogAdData().apply { value = ad }
        storage.setUserPaid(true)
        // Marking the user paid replaces the dialog LiveData with a new one that holds no ad.
        assertNotSame(shared, ads.getDialogAdData())
        assertNull(ads.getDialogAdData().value)

        LoggedEvents.clear()
        handVpnServiceBinder()
        Robolectric.buildActivity(AuthActivity::class.java).setup()
        waitFor(6000) { shadowOf(app).peekNextStartedActivity() != null }
        // No failure event means no native ad was requested at all.
        assertFalse("ad_native_bottom_failed" in LoggedEvents.types())

        storage.isAskTrial = true
        storage.setRateUsClicked() // no review: Connected goes to the interstitial
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The connection state is set directly, without starting the engine.
        get<VpnConnectionManager>().setConnectionState(ConnectionState.Connected)
        idle()
        // No log message mentions an interstitial, so none was loaded or shown.
        assertTrue(ShadowLog.getLogs().none { "interstitial" in it.msg })
    }

    @Test
    fun appOpenAdLoadsOnTheSplashAndAnAvailableAdIsShownThenMainFollows() {
        // Finds the app's single AppOpenManager among its registered activity lifecycle callbacks.
        val manager = ReflectionHelpers.getField<List<Any>>(app, "mActivityLifecycleCallbacks")
            .filterIsInstance<AppOpenManager>().single()
        handVpnServiceBinder()
        val splash = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        waitFor(6000) { shadowOf(app).peekNextStartedActivity() != null }
        shadowOf(app).nextStartedActivity // the splash's own step to main at 4 s
        processStart()
        idle()
        // The first move to the foreground tries a load, which fails with "No fill."
        assertTrue(logged("fail No fill.").isNotEmpty())

        var shownOn: Activity? = null
        // A fake app-open ad that records the activity it is shown on and reports itself as shown.
        val openAd = object : AppOpenAd() {
            override fun show(activity: Activity) {
                shownOn = activity
                fullScreenContentCallback!!.onAdShowedFullScreenContent()
            }
        }
        // Stored as if it had just loaded, so the next foreground move finds an ad ready to show.
        ReflectionHelpers.setField(manager, "appOpenAd", openAd)
        ReflectionHelpers.setField(manager, "loadTime", System.currentTimeMillis())
        processStart()
        idle()
        assertSame(splash, shownOn)
        // Logs are cleared, so the count below covers only what follows the dismissal.
        ShadowLog.clear()
        openAd.fullScreenContentCallback!!.onAdDismissedFullScreenContent()
        // Dismissing the ad starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        idle()
        // Exactly one new failed load after the dismissal, so the next app-open ad was requested
        // once.
        assertEquals(1, logged("fail No fill.").size)
    }

    @Test
    fun anEventReachesAnalyticsWithItsParametersAndThePlanIsIdentified() {
        val analytics = get<AnalyticsManager>()
        LoggedEvents.clear()
        // A Bundle string parameter should arrive as an event property with the same key and
        // value.
        analytics.logEventWithParams("vpn_stop", Bundle().apply { putString("server_name", "Germany") })
        analytics.setUserPlan(AnalyticsManager.SubscriptionPlan.Sub1m)
        assertTrue("vpn_stop" to mapOf("server_name" to "Germany") in LoggedEvents.events())
        // Sub1m is identified as the "User Plan" user property with the text "subscribed for 1
        // month".
        assertTrue(LoggedEvents.identified().single().contains("\"User Plan\":\"subscribed for 1 month\""))
    }

    @Test
    fun theVpnStatusChannelExistsAfterStart() {
        // Reads the channel the app registered at startup, by its id.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("vpn_status_channel_id")
        assertEquals(app.getString(R.string.channel_name_status), channel.name)
    }
}
