/*
 * Drives the main VPN screen. It inflates the layout, sends button clicks to the fragment's status
 * view model and to navigation, and keeps the labels, flag, panels and VPN button in step with
 * view-model LiveData observed on the view lifecycle. Each navigation first checks that the
 * current destination is still this fragment, so a second tap or a late callback does not navigate
 * again from another screen. onCreate logs the screen opening and, without an active session,
 * sends the user to the purchase screen. onDestroy asks the ads manager to refresh the bottom
 * native ad.
 */
package com.fenvedex.freevpn.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.purchase.VpnFragmentDirections
import app.purchase.VpnStatusViewModel
import app.services.AdsManager
import app.services.AnalyticsManager
import app.vpn.VpnConnectionManager
import com.fenvedex.freevpn.R
import com.fenvedex.freevpn.custom_view.VpnButton
import com.fenvedex.travelvpn.utils.NativeAdMainBottomView
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import styleables.ViewIds

class VpnFragment : Fragment() {
    /**
     * Koin view model scoped to this fragment, shared by every listener and observer below.
     */
    private val vpnStatusViewModel: VpnStatusViewModel by viewModel()

    private val analyticsManager: AnalyticsManager by inject()
    private val adsManager: AdsManager by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_vpn, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RelativeLayout>(ViewIds.serverSelectLayout).setOnClickListener {
            if (findNavController().currentDestination?.id == R.id.vpnFragment) {
                findNavController().navigate(VpnFragmentDirections.actionToServers())
            }
        }

        // Connecting is left to connectOrOpenServers; the lambda is only what the view model runs
        // when it opens the server list instead of connecting.
        view.findViewById<VpnButton>(ViewIds.vpnButton).vpnButtonCallback = object : VpnButton.VpnButtonCallback {
            override fun onConnectStart() {
                vpnStatusViewModel.connectOrOpenServers {
                    if (findNavController().currentDestination?.id == R.id.vpnFragment) {
                        findNavController().navigate(VpnFragmentDirections.actionToServers())
                    }
                }
            }

            // Disconnect goes through a confirmation dialog rather than stopping the tunnel here.
            override fun onDisconnect() {
                if (findNavController().currentDestination?.id == R.id.vpnFragment) {
                    findNavController().navigate(VpnFragmentDirections.actionToDisconnectDialog())
                }
            }
        }

        view.findViewById<ImageView>(ViewIds.likeButton).setOnClickListener {
            analyticsManager.logEvent("experience_like")
            // Like and dislike both record the choice through activateFreeTier, with true and
            // false respectively.
            vpnStatusViewModel.activateFreeTier(true)
        }

        view.findViewById<ImageView>(ViewIds.dislikeButton).setOnClickListener {
            analyticsManager.logEvent("experience_dislike")
            vpnStatusViewModel.activateFreeTier(false)
            if (findNavController().currentDestination?.id == R.id.vpnFragment) {
                // The feedback argument is read at click time; a null or non-Connected state
                // passes false.
                findNavController().navigate(
                    VpnFragmentDirections.actionToFeedback(
                        vpnStatusViewModel.connectionState.value == VpnConnectionManager.ConnectionState.Connected
                    )
                )
            }
        }

        // Two observers write this panel: this one follows freeAccessState, and the
        // connectionState observer can also force it visible, so whichever emits last decides.
        vpnStatusViewModel.freeAccessState.observe(viewLifecycleOwner) { visible ->
            requireView().findViewById<RelativeLayout>(ViewIds.experienceLayout).isVisible = visible
        }
        vpnStatusViewModel.selectedServer.observe(viewLifecycleOwner) { server ->
            requireView().findViewById<TextView>(ViewIds.countryName).text = server.countryName
            requireView().findViewById<ImageView>(ViewIds.countryFlag).setImageResource(server.icon)
            requireView().findViewById<TextView>(ViewIds.serverIp).text = server.ip
        }
        // A Connected state only shows the experience panel when the free tier is available; it
        // never hides it.
        vpnStatusViewModel.connectionState.observe(viewLifecycleOwner) { state ->
            if (state == VpnConnectionManager.ConnectionState.Connected &&
                vpnStatusViewModel.isFreeTierAvailable()
            ) {
                requireView().findViewById<RelativeLayout>(ViewIds.experienceLayout).isVisible = true
            }

            val button = requireView().findViewById<VpnButton>(ViewIds.vpnButton)

            // The button is given the manager's real state, so its look follows the connection
            // rather than only the user's tap.
            button.setRealVpnState(state)
        }
        vpnStatusViewModel.connectionStatus.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(ViewIds.connectionStatus).text = it
        }
        // The paid panel shows only for paid users and hides on false.
        vpnStatusViewModel.purchaseStatus.observe(viewLifecycleOwner) { isPaid: Boolean ->
            requireView().findViewById<LinearLayout>(ViewIds.paidLayout).isVisible = isPaid
        }

        view.findViewById<TextView>(ViewIds.protocolTitle).text = getString(R.string.ipsec_ikev2_title)
        // Joins five premium feature strings with ", " and no trailing separator.
        view.findViewById<TextView>(ViewIds.premiumFeatures).text = buildString {
            append(getString(R.string.no_ads)).append(", ")
                .append(getString(R.string.faster_connection)).append(", ")
                .append(getString(R.string.worldwide_locations)).append(", ")
                .append(getString(R.string.no_connection_time_limit)).append(", ")
                .append(getString(R.string.additional_secured_protocol))
        }

        // Null ad data is ignored, and the nullable lookup tolerates a layout without the ad view;
        // the inner val shadows the view parameter.
        adsManager.getMainBottomAdData().observe(viewLifecycleOwner) { data ->
            if (data != null) {
                val view = requireView().findViewById<NativeAdMainBottomView?>(ViewIds.nativeAdMainBottom)
                view?.setNativeAd(data)
            }
        }

        view.findViewById<Button>(ViewIds.purchaseButton).setOnClickListener {
            if (findNavController().currentDestination?.id == R.id.vpnFragment) {
                findNavController().navigate(
                    VpnFragmentDirections.actionToPurchase(),
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tied to this fragment's lifecycle, back press closes the whole activity instead of
        // popping the back stack.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            requireActivity().finish()
        }
        val bundle = Bundle().also {
            // The session check is logged as the text "true" or "false".
            it.putString(
                "is trial showed",
                vpnStatusViewModel.hasActiveSession().toString()
            )
        }
        analyticsManager.logEventWithParams("main_screen_opened", bundle)
        if (!vpnStatusViewModel.hasActiveSession()) {
            // This runs before any view exists; without an active session it opens the purchase
            // screen with argument true and then marks the trial as started.
            findNavController().navigate(
                VpnFragmentDirections.actionToPurchase(true),
            )
            vpnStatusViewModel.markTrialStarted()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs when the fragment itself is destroyed, not on every view teardown.
        adsManager.refreshNativeAd(AdsManager.AdPlacement.MainBottom)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
