package app.purchase

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import app.services.AppStorage

import app.billing.PurchaseProvider

import com.android.billingclient.api.ProductDetails

class PurchaseViewModel(
    private val storageProvider: AppStorage,
    private val purchaseProvider: PurchaseProvider
) : ViewModel() {

    val monthlyProducts = purchaseProvider.monthlyProducts
    val yearlyProducts = purchaseProvider.yearlyProducts
    val lifetimeProducts = purchaseProvider.lifetimeProducts
    val subscriptionProducts = purchaseProvider.subscriptionProducts
    val purchaseStatus = purchaseProvider.purchaseStatus
    /**
     * Holds the latest response code delivered through purchaseListener.
     */
    val purchaseResult = MutableLiveData<Int>()

    // Forwards the provider's purchase result code to observers
    private val purchaseListener = object : PurchaseProvider.PurchaseListener {
        override fun onPurchaseResult(responseCode: Int) {
            purchaseResult.postValue(responseCode)
        }
    }

    fun purchaseSubscription(activity: AppCompatActivity) {
        // The holder's current value is cast to ProductDetails?, so a null passes through as null, but a
        // non-ProductDetails value throws ClassCastException.
        purchaseProvider.launchPurchase(activity, purchaseProvider.subscriptionProducts.value as ProductDetails?, purchaseListener)
    }

    fun purchaseLifetime(activity: AppCompatActivity) {
        purchaseProvider.launchPurchase(activity, purchaseProvider.lifetimeProducts.value as ProductDetails?, purchaseListener)
    }

    fun purchaseYearly(activity: AppCompatActivity) {
        purchaseProvider.launchPurchase(activity, purchaseProvider.yearlyProducts.value as ProductDetails?, purchaseListener)
    }

    fun purchaseMonthly(activity: AppCompatActivity) {
        purchaseProvider.launchPurchase(activity, purchaseProvider.monthlyProducts.value as ProductDetails?, purchaseListener)
    }

    fun checkPurchaseStatus(activity: AppCompatActivity) {
        // Same pattern as the product purchases, using whatever purchaseStatus holds at call time.
        purchaseProvider.launchPurchase(activity, purchaseProvider.purchaseStatus.value as ProductDetails?, purchaseListener)
    }

}
