/*
 * Requests native ads for two screen placements and hands them to screens through LiveData
 * holders. checkUserPaid or refreshNativeAd starts a load; a loaded ad is posted into the
 * placement's holder, a failed load posts null there, and loads, failures and clicks are logged to
 * AnalyticsManager. For users whose stored paid flag is set, checkUserPaid requests nothing, the
 * getters return null-only holders and no interstitial is shown. Each placement's ad unit is read
 * from string resources unless DeviceInfo reports an emulator, in which case one fixed unit serves
 * both.
 */
package app.services

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.fenvedex.freevpn.R

class AdsManager(
    private val context: Context,
    private val appInfoProvider: DeviceInfo,
    private val analyticsManager: AnalyticsManager,
    private val storageProvider: AppStorage,
) {
    private val tag = "AdsManager"

    /**
     * getMainBottomAdData returns this same instance to non-paid callers, so every later post
     * reaches their observers; it holds null after a failed load.
     */
    private var mainBottomAd = MutableLiveData<NativeAd?>()
    private var dialogAd = MutableLiveData<NativeAd?>()
    private var interstitialAd: InterstitialAd? = null

    private val interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000000"
    private val nativeAdUnitId = "ca-app-pub-0000000000000000/1111111111";

    private val mainBottomLabel: String
        get() = if (appInfoProvider.isEmulator()) nativeAdUnitId
        else context.resources.getString(R.string.ad_native_main_bottom)

    private val dialogLabel: String
        get() = if (appInfoProvider.isEmulator()) nativeAdUnitId
        else context.resources.getString(R.string.ad_native_turn_off)

    enum class AdPlacement {
        MainBottom,
        Dialog
    }

    /**
     * Called by the splash: unpaid users get both placements requested, so the VPN screen and the
     * disconnect dialog have an ad from the first time they show.
     */
    fun checkUserPaid(){
        if (!storageProvider.isUserPaid) {
            loadNativeAd(AdPlacement.MainBottom)
            loadNativeAd(AdPlacement.Dialog)
        }
    }

    /**
     * Maps a placement to the value sent as the ad placement parameter in analytics events, e.g.
     * Dialog becomes ad_dialog.
     */
    private fun getPlacementId(placement: AdPlacement): String = when (placement) {
        AdPlacement.MainBottom -> "ad_main_bottom"
        AdPlacement.Dialog -> "ad_dialog"
    }

    private fun loadNativeAd(placement: AdPlacement): Unit {
        val adUnit = when (placement) {
            AdPlacement.MainBottom -> mainBottomLabel
            AdPlacement.Dialog -> dialogLabel
        }

        // The loaded ad arrives through forNativeAd and is stored there; the listener below only
        // logs analytics and, on failure, clears the holder.
        val builder = AdLoader.Builder(context, adUnit)
            .forNativeAd { ad -> storeNativeAd(placement, ad) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Sends the SDK error text as the single parameter of the failure event.
                    analyticsManager.logEventWithParams("ad_native_bottom_failed", Bundle().apply {
                        putString("error msg", adError.message)
                    })

                    // Posting null tells observers no ad is available; postValue delivers on the
                    // main thread whatever thread calls it.
                    when (placement) {
                        AdPlacement.MainBottom -> {
                            mainBottomAd.postValue(null)
                            Log.d(tag, "native main bottom ad failed to load")
                        }

                        AdPlacement.Dialog -> {
                            dialogAd.postValue(null)
                            Log.d(tag, "native dialog ad failed to load")
                        }
                    }
                }

                override fun onAdLoaded() {
                    analyticsManager.logEventWithParams("ad_native_loaded", Bundle().apply {
                        putString("ad placement", getPlacementId(placement))
                    })
                }
                override fun onAdClicked() {
                    analyticsManager.logEventWithParams("ad_native_clicked", Bundle().apply {
                        putString("ad placement", getPlacementId(placement))
                    })
                }
            })

        val adOptions = NativeAdOptions
            .Builder()
            .build()

        builder
            .withNativeAdOptions(adOptions)
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    private fun storeNativeAd(placement: AdPlacement, ad: NativeAd) {
        when (placement) {
            AdPlacement.MainBottom -> mainBottomAd.postValue(ad)
            AdPlacement.Dialog -> dialogAd.postValue(ad)
        }
        Log.d(tag, "Native ad loaded")
    }

    /**
     * Destroys the ad currently held for the placement, then requests a new one whose result, ad
     * or null, replaces it in the holder.
     */
    fun refreshNativeAd(nativePlace: AdPlacement) {
        when (nativePlace) {
            AdPlacement.MainBottom -> mainBottomAd.value?.destroy()
            AdPlacement.Dialog -> dialogAd.value?.destroy()
        }
        loadNativeAd(nativePlace)
    }

    /**
     * Paid users get a new holder fixed at null that no load ever updates, so their observer never
     * shows an ad; others get the shared main-bottom holder.
     */
    fun getMainBottomAdData(): MutableLiveData<NativeAd?>{
        if(storageProvider.isUserPaid){
            return MutableLiveData<NativeAd?>(null)
        } else {
            return mainBottomAd
        }
    }

    fun getDialogAdData(): MutableLiveData<NativeAd?>{
        if(storageProvider.isUserPaid){
            return MutableLiveData<NativeAd?>(null)
        } else {
            return dialogAd
        }
    }

    /**
     * Does nothing for paid users; otherwise shows the interstitial only when one is held, and
     * just logs when it is not.
     */
    fun showInterstitialAd(activity: AppCompatActivity){
        if(storageProvider.isUserPaid){
            return
        }
        if (interstitialAd != null) {
            interstitialAd?.show(activity)
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
        }
    }

}
