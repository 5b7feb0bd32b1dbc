// Stand-in for the Google Mobile Ads SDK (not usable here): an ad request carrying no targeting.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
