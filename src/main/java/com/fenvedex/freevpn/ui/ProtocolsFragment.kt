/*
 * Inflates the protocols layout and logs the "PROTO_screen_open" analytics event whenever its view
 * is created. The three dependencies are injected lazily through Koin.
 */
package com.fenvedex.freevpn.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fenvedex.freevpn.R
import app.vpn.VpnConnectionManager
import app.services.AnalyticsManager
import app.services.AppStorage
import org.koin.android.ext.android.inject

class ProtocolsFragment : Fragment() {

    // General variables
    private val analytics by inject<AnalyticsManager>()
    private val appState by inject<AppStorage>()
    private val vpnConnectionManager by inject<VpnConnectionManager>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_protocols, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The event fires again each time the view is recreated, for example when returning to
        // this screen from the back stack.
        analytics.logEvent("PROTO_screen_open")
    }
}
