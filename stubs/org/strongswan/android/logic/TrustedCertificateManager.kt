// Stand-in for strongSwan's TrustedCertificateManager (the VPN engine is a device service, not served
// here): a singleton whose reset() is the hook for re-reading trusted certificates.
package org.strongswan.android.logic

class TrustedCertificateManager private constructor() {

    /** Nothing is cached here (certificates are read from the LocalCertificateStore on demand), so there is nothing to drop. */
    fun reset() {
    }

    companion object {
        private val instance = TrustedCertificateManager()

        @JvmStatic
        fun getInstance(): TrustedCertificateManager = instance
    }
}
