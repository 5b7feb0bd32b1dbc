/*
 * Sets up the application process: on creation it initializes mobile ads, analytics with a key
 * from resources and the Koin container from appModules. It then builds the notification helper
 * and an app-open manager tied to activity and process lifecycle. A VPN connection manager comes
 * from Koin and is released when the application terminates.
 */
package com.fenvedex.travelvpn.app

import androidx.lifecycle.ProcessLifecycleOwner
import app.services.NotificationHelper
import com.amplitude.api.Amplitude
import com.google.android.gms.ads.MobileAds
import com.fenvedex.freevpn.R
import com.fenvedex.travelvpn.utils.AppOpenManager
import di.appModules
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.strongswan.android.logic.StrongSwanApplication
import app.vpn.VpnConnectionManager

class App : StrongSwanApplication() {

    /**
     * Koin resolves this only on first access, so it must not be read before startKoin has run in
     * onCreate.
     */
    private val lazyVpnConnectionManager: VpnConnectionManager by inject()

    override fun onCreate() {
        super.onCreate()

        MobileAds.initialize(this) {}
        Amplitude.getInstance().initialize(applicationContext, getString(R.string.amplitude_key))
        startKoin {
            androidContext(this@App)
            modules(appModules)
        }
        NotificationHelper(this)
        val appOpenManager = AppOpenManager(this)
        registerActivityLifecycleCallbacks(appOpenManager)
        // The same instance gets both per-activity callbacks and process-wide lifecycle events.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appOpenManager)
    }

    override fun onTerminate() {
        super.onTerminate()
        getVpnConnectionManager().release()
    }


    fun getVpnConnectionManager(): VpnConnectionManager {
        return lazyVpnConnectionManager
    }

}
