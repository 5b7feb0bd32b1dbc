// Stand-in for strongSwan's VpnType (the VPN engine is a device service, not served here).
package org.strongswan.android.data

enum class VpnType {
    IKEV2_EAP
}
