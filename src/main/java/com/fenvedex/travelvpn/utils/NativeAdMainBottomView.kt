/*
 * Builds the small native ad view shown at the bottom of the main screen, from the templateLayout
 * attribute or native_ad_main_bottom by default. As in the dialog view, the layout is inflated in
 * init, onFinishInflate finds the children, and setNativeAd binds the ad. This layout has a single
 * secondary line that shows one of body, store or advertiser, plus an optional icon.
 */
package com.fenvedex.travelvpn.utils

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.fenvedex.freevpn.R

class NativeAdMainBottomView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var layoutId = 0
    private var nativeAd: NativeAd? = null
    var nativeAdView: NativeAdView? = null
        private set
    private var headlineView: TextView? = null
    private var bodyView: TextView? = null
    private var iconView: ImageView? = null
    private var callToActionView: Button? = null

    /**
     * TextUtils.isEmpty treats null as empty, so a null store behaves like an empty one.
     */
    private fun isStoreAd(nativeAd: NativeAd): Boolean {
        val store = nativeAd.store
        val advertiser = nativeAd.advertiser
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser)
    }

    companion object {}

    init {
        inflateLayout(context, attrs)
    }

    private fun inflateLayout(context: Context, attrs: AttributeSet?) {
        val attributes = context.theme.obtainStyledAttributes(
            attrs, R.styleable.TemplateView, 0, 0
        )
        try {
            layoutId = attributes.getResourceId(
                R.styleable.TemplateView_templateLayout, R.layout.native_ad_main_bottom
            )
        } finally {
            attributes.recycle()
        }
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(layoutId, this)
    }

    /**
     * The layout must provide primary, secondary, cta and icon with these types, or the casts
     * throw.
     */
    public override fun onFinishInflate() {
        super.onFinishInflate()
        nativeAdView = findViewById<View>(R.id.native_ad_view) as NativeAdView
        headlineView = findViewById<View>(R.id.primary) as TextView
        bodyView = findViewById<View>(R.id.secondary) as TextView
        callToActionView = findViewById<View>(R.id.cta) as Button
        iconView = findViewById<View>(R.id.icon) as ImageView
    }

    fun setNativeAd(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
        val store = nativeAd.store
        val advertiser = nativeAd.advertiser
        val headline = nativeAd.headline
        val callToAction = nativeAd.callToAction
        val body: String? = nativeAd.body
        val icon: NativeAd.Image? = nativeAd.icon
        headlineView?.text = headline
        nativeAdView?.headlineView = headlineView
        // The secondary line shows the body, else the store, else the advertiser
        if (!body.isNullOrBlank()) {
            bodyView?.text = body
            nativeAdView?.bodyView = bodyView
        } else {
            // Reached for a null or blank body, e.g. "  ", which the dialog view would still show.
            if (isStoreAd(nativeAd)) {
                bodyView?.text = store
                nativeAdView?.storeView = bodyView
            } else if (!TextUtils.isEmpty(advertiser)) {
                bodyView?.text = advertiser
                nativeAdView?.advertiserView = bodyView
            } else {
                // Clears the line so text from an earlier bound ad does not remain.
                bodyView?.text = ""
            }
        }
        callToActionView?.text = callToAction
        nativeAdView?.callToActionView = callToActionView
        if (icon != null) {
            iconView?.visibility = View.VISIBLE
            iconView?.setImageDrawable(icon.drawable)
        } else {
            // Hiding the icon lets the layout close the gap when the ad has none.
            iconView?.visibility = View.GONE
        }
        nativeAdView?.setNativeAd(nativeAd)
    }
}
