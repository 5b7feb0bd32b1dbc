/*
 * Robolectric tests for the plans screen, the first-run purchase screen, how billing results are
 * handled and what a paid user sees. No store is reachable here, so choosing a plan ends in the
 * sub_not_complete dialog. Product details are built from JSON through a non-public constructor,
 * and purchase updates are fed straight into PurchaseProvider.onPurchasesUpdated. The screen
 * helper finds the view of the NavHostFragment's primary navigation fragment, so taps and lookups
 * reach only the current destination's view. The paid-user test runs WorkManager synchronously, so
 * that scheduled work can be inspected at once.
 */
package com.fenvedex.freevpn

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import app.billing.PurchaseProvider
import app.services.AdsManager
import app.services.AppStorage
import app.vpn.ServerRepository
import com.amplitude.api.LoggedEvents
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.strongswan.android.ui.VpnProfileControlActivity

class PurchaseTest : HostedTest() {

    /**
     * With askedTrial set to false, launching opens the first-run purchase screen, as
     * firstRunScreenClosesAfterItsResult shows.
     */
    private fun launchMain(askedTrial: Boolean = true): MainActivity {
        get<AppStorage>().isAskTrial = askedTrial
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    private val MainActivity.nav get() = findNavController(R.id.nav_host_fragment)
    /**
     * The primary navigation fragment of the host's child manager is the current destination's
     * fragment. requireView throws if that fragment has no view yet.
     */
    private val MainActivity.screen: View
        get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment!!.requireView()

    private fun MainActivity.tap(id: Int) = screen.findViewById<View>(id).performClick().also { idle() }

    /**
     * Reads the message of the most recent dialog, and assumes it is an AlertDialog with the
     * standard message view.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as AlertDialog)
        .findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun text(id: Int) = app.getString(id)

    @Test
    fun purchaseButtonOpensPlansWithPricesAndAPlanEndsNotCompleteWithoutAStore() {
        val main = launchMain()
        LoggedEvents.clear()
        main.tap(R.id.purchaseButton)
        assertEquals(R.id.purchaseFragment, main.nav.currentDestination!!.id)
        assertTrue("SUBS_screen_open" in LoggedEvents.types())

        // A minimal subscription with one offer and one pricing phase. In a raw string "$4" is no
        // template, because a digit cannot start a name, so the price stays literal. The label
        // reads price_for_only followed by " $4.99".
        val json = """{"productId":"m","type":"subs","subscriptionOfferDetails":
            [{"offerIdToken":"o","pricingPhases":[{"formattedPrice":"$4.99"}]}]}"""
        // ProductDetails has no public constructor that takes JSON, so it is called through
        // reflection.
        val product = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance(json)
        // postValue is delivered through the main looper, so the test idles before reading the
        // label.
        get<PurchaseProvider>().monthlyProducts.postValue(product)
        idle()
        assertEquals(text(R.string.price_for_only) + " $4.99", main.screen.findViewById<TextView>(R.id.priceFirst).text)

        // With no store, choosing a plan logs the click, shows sub_not_complete and stays on the
        // purchase screen.
        main.tap(R.id.oneMonth)
        assertTrue("SUBS_1month_click" in LoggedEvents.types())
        assertEquals(text(R.string.sub_not_complete), dialogText())
        assertEquals(R.id.purchaseFragment, main.nav.currentDestination!!.id)

        main.tap(R.id.unsubscribeHelp)
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        main.tap(R.id.close_icon)
        assertEquals(R.id.vpnFragment, main.nav.currentDestination!!.id)
    }

    @Test
    fun firstRunScreenClosesAfterItsResult() {
        // initialize runs against a store that cannot be reached, before the launch that opens the
        // first-run screen.
        get<PurchaseProvider>().initialize() // the store is unavailable here
        val main = launchMain(askedTrial = false)
        assertEquals(R.id.purchaseFragment, main.nav.currentDestination!!.id)
        // The try button also ends as not complete, and after its result the screen navigates back
        // to vpnFragment.
        main.tap(R.id.tryButton)
        assertEquals(text(R.string.sub_not_complete), dialogText())
        assertEquals(R.id.vpnFragment, main.nav.currentDestination!!.id)
    }

    @Test
    fun purchaseUpdatesShowTheirResultAndAPurchaseMakesTheUserPaid() {
        val purchases = FirebaseDatabase.getInstance().getReference("purchases")
        purchases.removeValue()
        val provider = get<PurchaseProvider>()
        val main = launchMain()
        main.nav.navigate(R.id.purchaseFragment)
        idle()
        main.tap(R.id.oneMonth) // no product: not complete, the listener waits for updates
        // Clearing after the tap leaves only events caused by the updates below.
        LoggedEvents.clear()
        val monthly = text(R.string.product_monthly)
        // Each update builds a purchase of the monthly product with the given state, token "tk"
        // and purchaseTime 1, and sends it with the given response code.
        fun update(code: Int, state: Int = 0) {
            val json = """{"productId":"$monthly","purchaseState":$state,"purchaseToken":"tk","purchaseTime":1}"""
            provider.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), listOf(Purchase(json, "sig")))
            idle()
        }

        update(BillingResponseCode.OK, 4) // JSON 4 is Purchase.PurchaseState.PENDING
        assertEquals(text(R.string.subs_pending), dialogText())
        // A cancel replaces the pending dialog with sub_not_complete and leaves the user unpaid.
        update(BillingResponseCode.USER_CANCELED)
        assertEquals(text(R.string.sub_not_complete), dialogText())
        assertFalse(get<AppStorage>().isUserPaid)

        // JSON state 0 is read as purchased by the billing library, so this update completes the
        // purchase.
        update(BillingResponseCode.OK, 0)
        assertEquals(text(R.string.subscription_success), dialogText())
        assertEquals(R.id.purchaseFragment, main.nav.currentDestination!!.id)
        assertTrue(get<AppStorage>().isUserPaid)
        assertEquals(true, provider.isUserPaid.value)
        assertTrue(LoggedEvents.identified().any { "subscribed for 1 month" in it })
        // The purchases node holds a single entry, which records the product as sku and the
        // purchase token.
        val stored = (purchases.get().result.value as Map<*, *>).values.single() as Map<*, *>
        assertEquals(monthly, stored["sku"])
        assertEquals("tk", stored["token"])
    }

    @Test
    fun paidUserHasNoAdsThePaidLayoutVipServersAndNoTimer() {
        get<AppStorage>().setUserPaid(true)
        syncWorkManager()
        val ads = get<AdsManager>()
        assertNull(ads.getMainBottomAdData().value)
        // For a paid user each call returns a new, empty LiveData, so the two calls are not the
        // same object.
        assertNotSame(ads.getMainBottomAdData(), ads.getMainBottomAdData())

        val repository = get<ServerRepository>()
        repository.refreshServers()
        val main = launchMain()
        assertEquals(View.VISIBLE, main.screen.findViewById<View>(R.id.paidLayout).visibility)

        main.nav.navigate(R.id.serversFragment)
        idle()
        // RecyclerView rows are created and bound by hand for the first private server, so no
        // layout pass is needed to click it.
        val vip = repository.serverList.value!!.indexOfFirst { it.isPrivate }
        val rv = main.screen.findViewById<RecyclerView>(R.id.rvServers)
        val row = rv.adapter!!.createViewHolder(rv, 0)
        rv.adapter!!.bindViewHolder(row, vip)
        row.itemView.performClick()
        idle()
        assertEquals(repository.serverList.value!![vip], repository.selectedServer.value)
        assertEquals(R.id.vpnFragment, main.nav.currentDestination!!.id)
        // The connection that follows a selection starts VpnProfileControlActivity from another
        // thread, so the test polls.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(VpnProfileControlActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // No work tagged "disrupter" is scheduled for a paid user.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("disrupter").get().isEmpty())
    }
}
