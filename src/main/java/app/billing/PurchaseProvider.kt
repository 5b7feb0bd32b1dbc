/*
 * initialize() has to run first. It builds the BillingClient with this object as its purchase
 * listener. Once setup succeeds, it queries the product details and the existing subscriptions.
 * The details arrive in one LiveData per product id, and the stored paid flag and isUserPaid
 * follow whatever purchases the store reports. launchPurchase keeps the caller's listener in
 * purchaseListener and opens the store flow, and the outcome arrives later in onPurchasesUpdated.
 * Each completed purchase is acknowledged if needed, marks the user paid, sets the analytics plan
 * and writes a record under "purchases" in the Firebase Realtime Database.
 */
package app.billing

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import app.services.AnalyticsManager
import app.services.AppStorage
import app.services.DeviceInfo
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.fenvedex.freevpn.R
import com.fenvedex.travelvpn.model.PurchasedSub
import com.google.firebase.database.FirebaseDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Play Billing for the five subscription products: publishes their details, keeps the stored paid
 * flag in sync with the store and reports purchase results to the screen that started them.
 */
class PurchaseProvider(
    private val context: Context,
    private val storage: AppStorage,
    private val analytics: AnalyticsManager,
    private val deviceInfo: DeviceInfo
) : PurchasesUpdatedListener {

    /**
     * Receives either a Purchase.PurchaseState value or UNSPECIFIED_STATE when nothing was bought.
     * A pending purchase is reported as PENDING and does not mark the user paid.
     */
    interface PurchaseListener {
        fun onPurchaseResult(responseCode: Int)
    }

    /**
     * Each product LiveData stays empty until queryProducts posts the detail with the matching id.
     * It stays empty if the store returns no detail for that id.
     */
    val monthlyProducts = MutableLiveData<ProductDetails>()
    val yearlyProducts = MutableLiveData<ProductDetails>()
    val lifetimeProducts = MutableLiveData<ProductDetails>()
    val subscriptionProducts = MutableLiveData<ProductDetails>()
    /**
     * The weekly (seven days) product.
     */
    val weeklyProducts = MutableLiveData<ProductDetails>()
    /**
     * Starts from the stored flag, so observers have a value before the store answers.
     * queryPurchases and onPurchased replace it later.
     */
    val isUserPaid = MutableLiveData<Boolean>(storage.isUserPaid)

    /**
     * Product ids come from string resources. Both the detail lookup and planFor compare against
     * these strings.
     */
    private val weeklyId = context.getString(R.string.product_weekly)
    private val monthlyId = context.getString(R.string.product_monthly)
    private val yearlyId = context.getString(R.string.product_yearly)
    private val lifetimeId = context.getString(R.string.product_lifetime)
    private val subscriptionId = context.getString(R.string.product_subscription)

    /**
     * Used for the Firebase key and for every date in the saved record. Locale.US keeps the digits
     * ASCII, and the time zone is the device default.
     */
    private val dateFormat = SimpleDateFormat("yyyy_MM_dd__HH_mm", Locale.US)

    /**
     * Stays null until initialize() runs. launchPurchase treats null the same as a client that is
     * not ready.
     */
    private var billingClient: BillingClient? = null
    /**
     * Listener of the last launched purchase; it receives the following purchase updates.
     */
    private var purchaseListener: PurchaseListener? = null

    fun initialize() {
        val client = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient = client
        client.startConnection(object : BillingClientStateListener {
            // The callback runs once per successful startConnection. Only an OK setup triggers the
            // two queries.
            override fun onBillingSetupFinished(result: BillingResult) {
                // Without a store the stored paid state is kept as it is.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) return
                queryProducts(client)
                queryPurchases(client)
            }

            // Nothing reconnects here. After a disconnect, launchPurchase's isReady check decides
            // whether a flow can start.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun queryProducts(client: BillingClient) {
        // All five ids, lifetime included, are queried as SUBS products.
        val products = listOf(weeklyId, monthlyId, yearlyId, lifetimeId, subscriptionId).map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        // The result code is not checked. An error normally comes with an empty list, so no
        // LiveData changes. postValue is used because the callback may run off the main thread.
        client.queryProductDetailsAsync(params) { _, details ->
            details.forEach { product ->
                when (product.productId) {
                    weeklyId -> weeklyProducts.postValue(product)
                    monthlyId -> monthlyProducts.postValue(product)
                    yearlyId -> yearlyProducts.postValue(product)
                    lifetimeId -> lifetimeProducts.postValue(product)
                    subscriptionId -> subscriptionProducts.postValue(product)
                }
            }
        }
    }

    private fun queryPurchases(client: BillingClient) {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        // A failed query keeps the stored flag as it is.
        client.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
            // An OK answer overwrites the flag both ways. For example, an empty purchase list, or
            // only PENDING ones, gives paid = false and clears the stored paid state.
            val paid = purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            storage.setUserPaid(paid)
            isUserPaid.postValue(paid)
        }
    }

    fun launchPurchase(activity: AppCompatActivity, product: ProductDetails?, listener: PurchaseListener) {
        val client = billingClient
        // Only the first offer of the product is used. A product with no subscription offers gives
        // null here.
        val offerToken = product?.subscriptionOfferDetails?.firstOrNull()?.offerToken
        // The screen that asked last receives the following updates, even when no flow starts here.
        purchaseListener = listener
        // No product, no offer or no connection: the purchase is reported as not complete at once.
        if (product == null || offerToken == null || client == null || !client.isReady) {
            listener.onPurchaseResult(Purchase.PurchaseState.UNSPECIFIED_STATE)
            return
        }
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product)
            .setOfferToken(offerToken)
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .build()
        // An OK result only means the store screen opened. The real outcome comes through
        // onPurchasesUpdated.
        val result = client.launchBillingFlow(activity, flowParams)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            listener.onPurchaseResult(Purchase.PurchaseState.UNSPECIFIED_STATE)
        }
    }

    /**
     * Called by the BillingClient for purchases made through the flow. It reports to whatever
     * listener was stored last.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // Cancelled, failed or empty updates are reported as not complete.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            purchaseListener?.onPurchaseResult(Purchase.PurchaseState.UNSPECIFIED_STATE)
            return
        }
        // The listener is told once per purchase in the update. For example, an update with two
        // purchases gives two onPurchaseResult calls.
        purchases.forEach { purchase ->
            purchaseListener?.onPurchaseResult(purchase.purchaseState)
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                onPurchased(purchase)
            }
        }
    }

    private fun onPurchased(purchase: Purchase) {
        // Acknowledges only unacknowledged purchases. The result callback is empty, so a failed
        // acknowledge is not retried here.
        if (!purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient?.acknowledgePurchase(params) { }
        }
        // The user is marked paid right away, without waiting for the acknowledge to finish.
        storage.setUserPaid(true)
        isUserPaid.postValue(true)
        // Only the first product id of the purchase is used for the plan and the record.
        val productId = purchase.products.firstOrNull()
        // An id that matches none of the five, or a purchase with no product, sets no plan.
        planFor(productId)?.let { analytics.setUserPlan(it) }
        savePurchase(purchase, productId)
    }

    private fun planFor(productId: String?): AnalyticsManager.SubscriptionPlan? = when (productId) {
        weeklyId -> AnalyticsManager.SubscriptionPlan.Sub7d
        monthlyId -> AnalyticsManager.SubscriptionPlan.Sub1m
        yearlyId -> AnalyticsManager.SubscriptionPlan.Sub6m
        subscriptionId -> AnalyticsManager.SubscriptionPlan.Sub12m
        lifetimeId -> AnalyticsManager.SubscriptionPlan.SubTrial
        else -> null
    }

    /**
     * The child key is the formatted minute plus the device id. Two purchases on one device within
     * the same minute share a key, so the second setValue replaces the first.
     */
    private fun savePurchase(purchase: Purchase, productId: String?) {
        val now = dateFormat.format(Date())
        val deviceId = deviceInfo.getDeviceId()
        FirebaseDatabase.getInstance()
            .getReference("purchases")
            .child("${now}__${deviceId}")
            .setValue(
                PurchasedSub(
                    device = "${deviceInfo.getManufacturer()} ${deviceInfo.getModel()}",
                    osVersion = deviceInfo.getOsVersion(),
                    appVersion = deviceInfo.getAppVersion(),
                    locale = deviceInfo.getLocale(),
                    locationCountry = deviceInfo.getCountry(),
                    currentDate = now,
                    purchaseDateLong = purchase.purchaseTime.toString(),
                    purchaseDate = dateFormat.format(Date(purchase.purchaseTime)),
                    firstAuthDate = dateFormat.format(Date(storage.firstAuthTimestamp)),
                    deviceId = deviceId,
                    sku = productId,
                    token = purchase.purchaseToken
                )
            )
    }
}
