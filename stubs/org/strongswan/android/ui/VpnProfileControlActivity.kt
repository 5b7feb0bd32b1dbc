// Stand-in for strongSwan's VpnProfileControlActivity (the VPN engine is a device service, not served here):
// on START_PROFILE binds VpnStateService, asks it to connect the given profile, then finishes.
package org.strongswan.android.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import org.strongswan.android.logic.VpnStateService

/**
 * Connects straight away, with no VPN permission request or dialogs, unlike strongSwan's activity,
 * which first asks for VpnService permission; if the bind fails, or the action differs, it just
 * finishes.
 */
class VpnProfileControlActivity : Activity() {

    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            (binder as? VpnStateService.LocalBinder)?.service?.connect(intent?.getStringExtra(VPN_PROFILE_ID))
            unbind()
            finish()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent?.action == START_PROFILE) {
            bound = bindService(Intent(this, VpnStateService::class.java), connection, BIND_AUTO_CREATE)
            if (!bound) finish()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        unbind()
        super.onDestroy()
    }

    private fun unbind() {
        if (bound) {
            bound = false
            unbindService(connection)
        }
    }

    companion object {
        const val START_PROFILE = "org.strongswan.android.action.START_PROFILE"
        const val VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID"
    }
}
