// Stand-in for strongSwan's VpnProfile (the VPN engine is a device service, not served here): plain data holder.
package org.strongswan.android.data

import java.util.UUID

class VpnProfile {
    enum class SelectedAppsHandling {
        SELECTED_APPS_DISABLE
    }

    var name: String? = null
    var username: String? = null
    var password: String? = null
    var vpnType: VpnType? = null
    var gateway: String? = null
    var flags: Int = 0
    var selectedAppsHandling: SelectedAppsHandling = SelectedAppsHandling.SELECTED_APPS_DISABLE
    val uuid: UUID = UUID.randomUUID()
}
