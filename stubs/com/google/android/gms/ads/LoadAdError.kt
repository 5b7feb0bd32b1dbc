// Stand-in for the Google Mobile Ads SDK (not usable here): the error passed when an ad load fails.
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String) : AdError(code, message)
