// Stand-in for the Google Mobile Ads SDK (not usable here): ad lifecycle callbacks, all no-ops by default.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdLoaded() {}
    open fun onAdClicked() {}
}
