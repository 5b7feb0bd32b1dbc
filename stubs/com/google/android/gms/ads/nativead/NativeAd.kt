// Stand-in for the Google Mobile Ads SDK (not usable here): a native ad's assets; the loader never makes one, tests may subclass it.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable

abstract class NativeAd {
    open val store: String? get() = null
    open val advertiser: String? get() = null
    open val headline: String? get() = null
    open val body: String? get() = null
    open val callToAction: String? get() = null
    open val starRating: Double? get() = null
    open val icon: Image? get() = null

    /** Releases the ad; nothing to release here. */
    open fun destroy() {}

    abstract class Image {
        abstract val drawable: Drawable?
    }
}
