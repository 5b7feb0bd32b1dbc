// Stand-in for strongSwan's VpnStateService (the VPN engine is a device service, not served here):
// tracks states and tells listeners on the main thread, no tunnel.
package org.strongswan.android.logic

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import org.strongswan.android.data.VpnProfileDataSource

class VpnStateService : Service() {

    enum class State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    enum class ErrorState { NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR }

    fun interface VpnStateListener {
        fun stateChanged()
    }

    inner class LocalBinder : Binder() {
        val service: VpnStateService
            get() = this@VpnStateService
    }

    private val binder = LocalBinder()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<VpnStateListener>()
    /** Bumped on every connect/disconnect so a stale delayed transition is dropped. Main thread only. */
    private var generation = 0

    @Volatile
    var state: State = State.DISABLED
        private set

    @Volatile
    var errorState: ErrorState = ErrorState.NO_ERROR
        private set

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun registerListener(listener: VpnStateListener) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: VpnStateListener) {
        listeners.remove(listener)
    }

    /** Starts the profile with this UUID: CONNECTING now, CONNECTED on the next main-loop turn. */
    fun connect(profileId: String?) = onMain {
        val token = ++generation
        val profile = if (profileId.isNullOrEmpty()) null else VpnProfileDataSource(this).run {
            open()
            try { getVpnProfile(profileId) } finally { close() }
        }
        if (profile == null) {
            change(State.DISABLED, ErrorState.GENERIC_ERROR)
        } else {
            change(State.CONNECTING, ErrorState.NO_ERROR)
            mainHandler.post { if (token == generation) change(State.CONNECTED, errorState) }
        }
    }

    /** DISCONNECTING now, DISABLED on the next main-loop turn. */
    fun disconnect() = onMain {
        val token = ++generation
        change(State.DISCONNECTING, errorState)
        mainHandler.post { if (token == generation) change(State.DISABLED, errorState) }
    }

    private fun change(newState: State, newError: ErrorState) {
        errorState = newError
        state = newState
        for (listener in listeners) listener.stateChanged()
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
