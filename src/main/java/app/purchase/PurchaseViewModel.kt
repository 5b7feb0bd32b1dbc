/*
 * Gives the purchase screen the billing provider's product LiveData and starts purchases through
 * that provider. Each purchase method passes the provider's current product list for one plan
 * along with one shared listener. Every result code the provider reports is posted to
 * purchaseResult, so observers see the outcome of any plan in one stream.
 */
package app.purchase

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import app.services.AppStorage

import app.billing.PurchaseProvider

class PurchaseViewModel(
    private val storageProvider: AppStorage,
    private val purchaseProvider: PurchaseProvider
) : ViewModel() {

    val monthlyProducts = purchaseProvider.monthlyProducts
    val yearlyProducts = purchaseProvider.yearlyProducts
    val lifetimeProducts = purchaseProvider.lifetimeProducts
    val subscriptionProducts = purchaseProvider.subscriptionProducts
    val weeklyProducts = purchaseProvider.weeklyProducts
    /**
     * postValue lets the listener report from any thread, and observers receive the codes on the
     * main thread.
     */
    val purchaseResult = MutableLiveData<Int>()

    // Forwards the provider's purchase result code to observers
    private val purchaseListener = object : PurchaseProvider.PurchaseListener {
        override fun onPurchaseResult(responseCode: Int) {
            purchaseResult.postValue(responseCode)
        }
    }

    fun purchaseSubscription(activity: AppCompatActivity) {
        // The product list is read straight from the provider's LiveData, which is the same object
        // this class exposes as subscriptionProducts.
        purchaseProvider.launchPurchase(activity, purchaseProvider.subscriptionProducts.value, purchaseListener)
    }

    fun purchaseLifetime(activity: AppCompatActivity) {
        purchaseProvider.launchPurchase(activity, purchaseProvider.lifetimeProducts.value, purchaseListener)
    }

    fun purchaseYearly(activity: AppCompatActivity) {
        purchaseProvider.launchPurchase(activity, purchaseProvider.yearlyProducts.value, purchaseListener)
    }

    fun purchaseMonthly(activity: AppCompatActivity) {
        purchaseProvider.launchPurchase(activity, purchaseProvider.monthlyProducts.value, purchaseListener)
    }

    fun purchaseWeekly(activity: AppCompatActivity) {
        // Same pattern as the product purchases, using whatever weeklyProducts holds at call time.
        purchaseProvider.launchPurchase(activity, purchaseProvider.weeklyProducts.value, purchaseListener)
    }

}
