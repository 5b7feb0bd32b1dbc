package app.purchase

import androidx.appcompat.app.d_2
import androidx.lifecycle.j0_2
import androidx.lifecycle.u_2

import app.services.AppStorage

import app.billing.PurchaseProvider

import p1.h_2

class PurchaseViewModel(
    private val storageProvider: AppStorage,
    private val purchaseProvider: PurchaseProvider
) : j0_2() {

    val monthlyProducts = purchaseProvider.monthlyProducts
    val yearlyProducts = purchaseProvider.yearlyProducts
    val lifetimeProducts = purchaseProvider.lifetimeProducts
    val subscriptionProducts = purchaseProvider.subscriptionProducts
    val purchaseStatus = purchaseProvider.purchaseStatus
    /**
     * Holds the latest response code delivered through purchaseListener.
     */
    val purchaseResult = u_2<Int>()

    // Forwards the provider's purchase result code to observers
    private val purchaseListener = object : PurchaseProvider.PurchaseListener {
        override fun onPurchaseResult(responseCode: Int) {
            purchaseResult.j(responseCode)
        }
    }

    fun purchaseSubscription(activity: d_2) {
        // The holder's current value is cast to h_2?, so a null passes through as null, but a
        // non-h_2 value throws ClassCastException.
        purchaseProvider.launchPurchase(activity, purchaseProvider.subscriptionProducts.e() as h_2?, purchaseListener)
    }

    fun purchaseLifetime(activity: d_2) {
        purchaseProvider.launchPurchase(activity, purchaseProvider.lifetimeProducts.e() as h_2?, purchaseListener)
    }

    fun purchaseYearly(activity: d_2) {
        purchaseProvider.launchPurchase(activity, purchaseProvider.yearlyProducts.e() as h_2?, purchaseListener)
    }

    fun purchaseMonthly(activity: d_2) {
        purchaseProvider.launchPurchase(activity, purchaseProvider.monthlyProducts.e() as h_2?, purchaseListener)
    }

    fun checkPurchaseStatus(activity: d_2) {
        // Same pattern as the product purchases, using whatever purchaseStatus holds at call time.
        purchaseProvider.launchPurchase(activity, purchaseProvider.purchaseStatus.e() as h_2?, purchaseListener)
    }

}
