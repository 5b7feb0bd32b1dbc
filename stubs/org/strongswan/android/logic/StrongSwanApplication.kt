// Stand-in for strongSwan's StrongSwanApplication (the VPN engine is a device service, not served here):
// keeps the application context and registers the "LocalCertificateStore" KeyStore provider.
package org.strongswan.android.logic

import android.app.Application
import android.content.Context
import org.strongswan.android.security.LocalCertificateStoreProvider

open class StrongSwanApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // An Application is its own application context; keeping `this` avoids depending on the base context.
        appContext = this
        LocalCertificateStoreProvider.register()
    }

    companion object {
        @Volatile
        private var appContext: Context? = null

        /** The context of the most recently created StrongSwanApplication. */
        @JvmStatic
        fun getContext(): Context =
            appContext ?: throw IllegalStateException("StrongSwanApplication has not been created")
    }
}
