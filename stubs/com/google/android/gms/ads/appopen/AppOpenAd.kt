// Stand-in for the Google Mobile Ads SDK (not usable here): app-open ad; every load answers "no fill".
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class AppOpenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    abstract fun show(activity: Activity)

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        const val APP_OPEN_AD_ORIENTATION_PORTRAIT = 1

        /**
         * A null context is refused, as the SDK does. There is nothing to serve:
         * callback.onAdFailedToLoad gets code 3 ("No fill."), posted to the main looper.
         */
        @JvmStatic
        fun load(
            context: Context?,
            adUnitId: String,
            request: AdRequest,
            orientation: Int,
            callback: AppOpenAdLoadCallback,
        ) {
            requireNotNull(context) { "Context cannot be null." }
            Handler(Looper.getMainLooper()).post {
                callback.onAdFailedToLoad(LoadAdError(3, "No fill."))
            }
        }
    }
}
