/*
 * Loads and shows a full-screen app-open ad when the app comes to the foreground on AuthActivity.
 * The activity lifecycle callbacks keep currentActivity pointing at the latest started or resumed
 * activity, and onStart uses it to decide whether to show. showAdIfAvailable shows a cached ad
 * only if it loaded under four hours ago; otherwise it calls loadAd. After the ad is dismissed it
 * is dropped, AuthActivity moves on to the main screen, and the next ad is loaded. appOpenAd,
 * loadTime and isShowingAd are shared between the load and show callbacks.
 */
package com.fenvedex.travelvpn.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.fenvedex.freevpn.ui.AuthActivity
import com.fenvedex.travelvpn.app.App
import java.util.Date

class AppOpenManager(app: App): Application.ActivityLifecycleCallbacks,
    LifecycleObserver{

    private var app: App? = app
    private var appOpenAd: AppOpenAd? = null
    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var currentActivity: Activity? = null
    private var isShowingAd = false
    private var loadTime: Long = 0
    private fun createAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }
    private fun getAdUnitId():String {
        return ""
    }

    /**
     * Measures age from loadTime in milliseconds, so numHours 4 allows up to 14,400,000 ms; while
     * loadTime is still 0 the difference is the whole current epoch time and the result is false.
     */
    private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
        val dateDifference = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference < numMilliSecondsPerHour * numHours
    }


    /**
     * When no fresh ad is cached, requests a portrait ad; success stores it and stamps loadTime,
     * and failure only logs, leaving appOpenAd as it was.
     */
    fun loadAd() {
        if (isAdAvailable()) return
        loadCallback = object : AppOpenAd.AppOpenAdLoadCallback(){
            override fun onAdLoaded(ad: AppOpenAd) {
                appOpenAd = ad
                loadTime = Date().time
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.e("ad", "fail ${loadAdError.message}")
            }

        }
        val request = createAdRequest()
        loadCallback?.let {
            AppOpenAd.load(
                app,
                getAdUnitId(),
                request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                it
            )
        }
    }

    /**
     * An ad older than four hours stays in appOpenAd but counts as unavailable, so loadAd will
     * request a replacement.
     */
    fun isAdAvailable(): Boolean {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4)
    }

    override fun onActivityCreated(p0: Activity, p1: Bundle?) {
    }

    /**
     * Identity check so destroying some other activity does not clear the one being tracked.
     */
    override fun onActivityDestroyed(p0: Activity) {
        if (currentActivity === p0) currentActivity = null
    }

    override fun onActivityPaused(p0: Activity) {
    }

    override fun onActivityResumed(p0: Activity) {
        currentActivity = p0
    }

    override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {
    }

    override fun onActivityStarted(p0: Activity) {
        currentActivity = p0
    }

    override fun onActivityStopped(p0: Activity) {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart(){
        if (currentActivity is AuthActivity){
            showAdIfAvailable()
        }
    }

    /**
     * If currentActivity is null, nothing is shown and the ad stays cached for a later call.
     */
    fun showAdIfAvailable(){
        if (!isShowingAd && isAdAvailable()){
            val fullScreenContentCallback: FullScreenContentCallback =
                object: FullScreenContentCallback(){
                    override fun onAdDismissedFullScreenContent() {
                        // Clearing the used ad makes isAdAvailable false, so the loadAd below
                        // fetches a new one.
                        appOpenAd = null
                        isShowingAd = false
                        currentActivity?.let {
                            (it as? AuthActivity)?.navigateToMain()
                            loadAd()
                        }
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Set only once the ad is actually on screen; it blocks a second show
                        // until dismissal resets it.
                        isShowingAd = true
                    }
                }
            appOpenAd?.fullScreenContentCallback = fullScreenContentCallback
            currentActivity?.let {
                appOpenAd?.show(it)
            }
        } else {
            loadAd()
        }
    }
}
