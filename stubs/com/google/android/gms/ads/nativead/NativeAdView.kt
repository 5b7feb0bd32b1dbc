// Stand-in for the Google Mobile Ads SDK (not usable here): container that registers a native ad's asset views, usable from XML.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var storeView: View? = null
    var advertiserView: View? = null

    private var media: MediaView? = null
    private var boundAd: NativeAd? = null

    fun setMediaView(mediaView: MediaView?) {
        media = mediaView
    }

    /** Keeps the ad this view shows. */
    fun setNativeAd(nativeAd: NativeAd) {
        boundAd = nativeAd
    }

    fun getNativeAd(): NativeAd? = boundAd
}
