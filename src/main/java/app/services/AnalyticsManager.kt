/*
 * Forwards each app event to both Firebase Analytics and Amplitude, and tags the Amplitude user
 * with a subscription plan label. Construction turns on Amplitude session event tracking.
 */
package app.services

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import org.json.JSONObject

class AnalyticsManager(context: Context) {
    private val appContext = context

    // firebase
    fun logEvent(event: String) {
        FirebaseAnalytics.getInstance(appContext).logEvent(event, null)
        Amplitude.getInstance().logEvent(event)
    }
    fun logEventWithParams(event: String, bundle: Bundle) {
        FirebaseAnalytics.getInstance(appContext).logEvent(event, bundle)

        // Copies each Bundle key as a string; a non-string value yields null, which JSONObject.put
        // treats as removing the key, so such parameters reach Firebase only.
        Amplitude.getInstance().logEvent(event, JSONObject().apply {
            bundle.keySet().forEach { key ->
                put(key, bundle.getString(key))
            }
        })
    }
    fun setUserPlan(plan: SubscriptionPlan) {
        // Sets the user property from the plan's label, e.g. Sub1m sends subscribed for 1 month.
        Amplitude.getInstance().identify(Identify().set("User Plan" , plan.label))
    }

    init {
        Amplitude.getInstance().trackSessionEvents(true)
    }

    enum class SubscriptionPlan(val label: String) {
        Free("free"),
        Sub7d("subscribed for 7 days"),
        Sub1m("subscribed for 1 month"),
        Sub6m("subscribed for 6 month"),
        Sub12m("subscribed for 12 month"),
        SubTrial("subscribed for Trial"),
    }

    companion object
}
