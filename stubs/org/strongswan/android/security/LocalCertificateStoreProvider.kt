// Stand-in for strongSwan's local certificate store provider (the VPN engine is a device service, not
// served here): a JCA Provider offering the "LocalCertificateStore" KeyStore type.
package org.strongswan.android.security

import java.security.Provider
import java.security.Security

@Suppress("DEPRECATION")
class LocalCertificateStoreProvider :
    Provider(NAME, 1.0, "KeyStore of certificates kept in the application's files directory") {

    init {
        putService(object : Provider.Service(
            this, "KeyStore", KEYSTORE_TYPE, LocalCertificateKeyStoreSpi::class.java.name, null, null
        ) {
            override fun newInstance(constructorParameter: Any?): Any = LocalCertificateKeyStoreSpi()
        })
    }

    companion object {
        const val NAME = "LocalCertificateStoreProvider"
        const val KEYSTORE_TYPE = "LocalCertificateStore"

        /**
         * Registers the provider once per JVM. A provider of the same name loaded by another class
         * loader (e.g. an earlier Robolectric sandbox) is replaced so the current classes are used.
         */
        @JvmStatic
        @Synchronized
        fun register() {
            val existing = Security.getProvider(NAME)
            if (existing != null) {
                if (existing.javaClass == LocalCertificateStoreProvider::class.java) return
                Security.removeProvider(NAME)
            }
            Security.addProvider(LocalCertificateStoreProvider())
        }
    }
}
