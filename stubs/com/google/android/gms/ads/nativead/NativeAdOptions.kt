// Stand-in for the Google Mobile Ads SDK (not usable here): native ad options; none are configurable.
package com.google.android.gms.ads.nativead

class NativeAdOptions private constructor() {
    class Builder {
        fun build(): NativeAdOptions = NativeAdOptions()
    }
}
