// Stand-in for the Google Mobile Ads SDK (not usable here): an error with a numeric code and a message.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String)
