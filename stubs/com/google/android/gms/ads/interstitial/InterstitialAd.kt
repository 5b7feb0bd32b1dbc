// Stand-in for the Google Mobile Ads SDK (not usable here): an interstitial ad; the app never loads one.
package com.google.android.gms.ads.interstitial

import android.app.Activity

abstract class InterstitialAd {
    abstract fun show(activity: Activity)
}
