// Stand-in for the Google Mobile Ads SDK (not usable here): status handed to the initialization listener; carries nothing.
package com.google.android.gms.ads.initialization

class InitializationStatus
