// Stand-in for strongSwan's VpnProfileDataSource (the VPN engine is a device service, not served here):
// profiles kept in a process-wide map keyed by UUID string, no database.
package org.strongswan.android.data

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

@Suppress("UNUSED_PARAMETER")
class VpnProfileDataSource(context: Context) {

    fun open(): VpnProfileDataSource = this

    fun close() {
    }

    fun insertProfile(profile: VpnProfile): VpnProfile {
        profiles[profile.uuid.toString()] = profile
        return profile
    }

    fun getVpnProfile(uuid: String): VpnProfile? = profiles[uuid]

    private companion object {
        val profiles = ConcurrentHashMap<String, VpnProfile>()
    }
}
