// Stand-in for the Google Mobile Ads SDK (not usable here): callbacks for a full-screen ad, all no-ops by default.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}
