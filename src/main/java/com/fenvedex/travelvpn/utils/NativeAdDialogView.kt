/*
 * Builds a native ad view for a dialog from the layout named by the templateLayout attribute, or
 * native_ad_view_dialog by default. The layout is inflated into this view at construction,
 * onFinishInflate looks up its child views, and setNativeAd fills them and registers them with the
 * NativeAdView. Because onFinishInflate runs when the view comes from XML, setNativeAd relies on
 * that; otherwise every child field stays null and the safe calls do nothing.
 */
package com.fenvedex.travelvpn.utils

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.fenvedex.freevpn.R

class NativeAdDialogView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var layoutId = 0
    private var nativeAd: NativeAd? = null
    var nativeAdView: NativeAdView? = null
        private set
    private var headlineView: TextView? = null
    private var secondaryView: TextView? = null
    private var bodyView: TextView?=null
    private var mediaView: MediaView? = null
    private var callToActionView: Button? = null

    /**
     * Counts as a store ad only when a store is given and no advertiser is; with both set it is
     * false and the advertiser branch in setNativeAd is used.
     */
    private fun isStoreAd(nativeAd: NativeAd): Boolean {
        val store = nativeAd.store ?: ""
        val advertiser = nativeAd.advertiser
        return !TextUtils.isEmpty(store) && TextUtils.isEmpty(advertiser)
    }

    companion object {}

    init {
        inflateLayout(context, attrs)
    }

    /**
     * The TypedArray is recycled in finally so it is returned even if the lookup throws; the
     * layout is inflated with this view as parent so its children are attached here.
     */
    private fun inflateLayout(context: Context, attrs: AttributeSet?) {
        val attributes = context.theme.obtainStyledAttributes(
            attrs, R.styleable.TemplateView, 0, 0
        )
        try {
            layoutId = attributes.getResourceId(
                R.styleable.TemplateView_templateLayout, R.layout.native_ad_view_dialog
            )
        } finally {
            attributes.recycle()
        }
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(layoutId, this)
    }

    /**
     * A template layout other than these two gets no name.
     */
    fun getTemplateTypeName(): String {
        if (layoutId == R.layout.native_ad_view_dialog) {
            return "medium_template"
        } else if (layoutId == R.layout.native_ad_main_bottom) {
            return "small_template"
        }
        return ""
    }

    public override fun onFinishInflate() {
        super.onFinishInflate()
        // Each cast throws if the inflated layout lacks the id or holds another view type there.
        nativeAdView = findViewById<View>(R.id.native_ad_view) as NativeAdView
        headlineView = findViewById<View>(R.id.primary) as TextView
        secondaryView = findViewById<View>(R.id.secondary) as TextView
        bodyView = findViewById<View>(R.id.body) as TextView
        callToActionView = findViewById<View>(R.id.cta) as Button
        mediaView = findViewById<View>(R.id.media_view) as MediaView
    }

    fun setNativeAd(nativeAd: NativeAd) {
        this.nativeAd = nativeAd
        val store: String = nativeAd.store ?: ""
        val advertiser = nativeAd.advertiser
        val headline = nativeAd.headline
        val body: CharSequence? = nativeAd.body
        val callToAction = nativeAd.callToAction
        val starRating: Double? = nativeAd.starRating
        val icon: NativeAd.Image? = nativeAd.icon
        // Registering these views lets the NativeAdView handle clicks and impressions on them.
        nativeAdView?.callToActionView = callToActionView
        nativeAdView?.headlineView = headlineView
        nativeAdView?.setMediaView(mediaView)
        secondaryView?.visibility = View.VISIBLE
        // The secondary line shows the store for a store ad, else the advertiser, else stays empty
        // while still visible.
        var secondaryText = ""
        if (isStoreAd(nativeAd)) {
            nativeAdView?.storeView = secondaryView
            secondaryText = store
        } else if (!TextUtils.isEmpty(advertiser)) {
            nativeAdView?.advertiserView = secondaryView
            if (advertiser != null) {
                secondaryText = advertiser
            }
        }
        secondaryView?.text = secondaryText
        headlineView?.text = headline
        callToActionView?.text = callToAction
        // Only a non-null empty body is hidden; a null body goes to the else branch and leaves an
        // empty visible view, e.g. body "" hides it, body null shows it.
        if (body != null && body.length == 0) {
            bodyView?.visibility = View.GONE
        } else {
            bodyView?.text = body
            nativeAdView?.bodyView = bodyView
            bodyView?.visibility = View.VISIBLE
        }
        // Called last, after every asset view has been assigned.
        nativeAdView?.setNativeAd(nativeAd)
    }
}
