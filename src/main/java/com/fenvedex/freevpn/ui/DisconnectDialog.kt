/*
 * DisconnectDialog inflates dialog_disconnect and shows the dialog ad once AdsManager provides
 * one. Its two buttons either stop the VPN and close the dialog, or only close it.
 */
package com.fenvedex.freevpn.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.services.AdsManager
import app.vpn.VpnConnectionManager
import com.fenvedex.freevpn.R
import com.fenvedex.travelvpn.utils.NativeAdDialogView
import org.koin.android.ext.android.inject

/**
 * Asks before disconnecting, with the dialog's native ad.
 */
class DisconnectDialog : DialogFragment() {
    private val adsManager: AdsManager by inject()
    private val vpnConnectionManager: VpnConnectionManager by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_disconnect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observes with viewLifecycleOwner, so the observer ends with the dialog's view. A null ad
        // leaves the ad view unchanged.
        adsManager.getDialogAdData().observe(viewLifecycleOwner) { ad ->
            if (ad != null) {
                requireView().findViewById<NativeAdDialogView>(R.id.nativeAdDialog).setNativeAd(ad)
            }
        }
        view.findViewById<Button>(R.id.btnDisconnect).setOnClickListener {
            // The VPN is stopped before the dialog closes. Closing the dialog then leads to
            // onDestroy and the next ad request.
            vpnConnectionManager.stop()
            dismiss()
        }
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // As on the VPN screen, the next ad is requested when this one goes away.
        adsManager.refreshNativeAd(AdsManager.AdPlacement.Dialog)
    }
}
