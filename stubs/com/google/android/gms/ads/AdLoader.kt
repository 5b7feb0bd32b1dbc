// Stand-in for the Google Mobile Ads SDK (not usable here): native ad loader; every load answers "no fill".
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(
    private val adListener: AdListener?,
) {
    /**
     * There is nothing to serve: the registered AdListener gets onAdFailedToLoad with
     * code 3 ("No fill."), posted to the main looper. The native-ad callback is never called.
     */
    fun loadAd(request: AdRequest) {
        val listener = adListener ?: return
        Handler(Looper.getMainLooper()).post {
            listener.onAdFailedToLoad(LoadAdError(3, "No fill."))
        }
    }

    class Builder(private val context: Context, private val adUnitId: String) {
        private var onNativeAd: ((NativeAd) -> Unit)? = null
        private var adListener: AdListener? = null
        private var nativeAdOptions: NativeAdOptions? = null

        fun forNativeAd(onNativeAdLoaded: (NativeAd) -> Unit): Builder {
            onNativeAd = onNativeAdLoaded
            return this
        }

        fun withAdListener(listener: AdListener): Builder {
            adListener = listener
            return this
        }

        fun withNativeAdOptions(options: NativeAdOptions): Builder {
            nativeAdOptions = options
            return this
        }

        fun build(): AdLoader = AdLoader(adListener)
    }
}
