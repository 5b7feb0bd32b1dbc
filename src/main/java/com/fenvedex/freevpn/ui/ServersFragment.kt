/*
 * Shows the server list in a RecyclerView fed by the view model's LiveData and lets the user pick
 * a server or open the purchase screen. A server tap is logged to analytics, stored as the
 * selection in the view model, and then the fragment pops itself off the back stack. The loading
 * overlay reflects the list state: it stays visible while the list is empty. A refresh action
 * registered on MainActivity shows that overlay and asks the view model to reload.
 */
package com.fenvedex.freevpn.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ServerAdapter
import app.purchase.ServersFragmentDirections
import app.purchase.ServerListViewModel
import app.services.AnalyticsManager
import com.fenvedex.freevpn.MainActivity
import com.fenvedex.freevpn.R
import com.fenvedex.freevpn.model.Server
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ServersFragment : Fragment() {

    private val viewModel: ServerListViewModel by viewModel()
    private val analytics: AnalyticsManager by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_servers, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The purchase flag is read only once, when the adapter is built. The first lambda handles
        // a server tap and the second handles a purchase request.
        val adapter = ServerAdapter(
            viewModel.isPurchased(),
            { server ->
                val params = Bundle().apply {
                    putString("server_name", server.countryName)
                    putString("server_type", if (server.isPrivate) "private" else "public")
                }
                analytics.logEventWithParams("on_server_selected", params)
                // The selection is stored before navigating up, so the previous screen can read it
                // from the shared view model.
                viewModel.selectServer(server)
                findNavController().navigateUp()
            },
            {
                val navController = findNavController()
                // This check skips the action unless this fragment is the current destination. A
                // second tap arriving after navigation has already moved on would otherwise try
                // the action from another screen.
                if (navController.currentDestination?.id == R.id.serversFragment) {
                    val directions = ServersFragmentDirections.actionToPurchaseFragment()
                    navController.navigate(directions)
                }
            }
        )
        val rvServers = requireView().findViewById<RecyclerView>(R.id.rvServers)
        rvServers.adapter = adapter

        // Every emission first hides the overlay, then shows it again if the list is empty, so an
        // empty result keeps the loading state on screen.
        viewModel.servers.observe(viewLifecycleOwner) { s ->
            requireView().findViewById<RelativeLayout>(R.id.rlLoading).visibility = View.GONE
            adapter.setServers(s)
            if (s.isEmpty()) {
                requireView().findViewById<RelativeLayout>(R.id.rlLoading).visibility = View.VISIBLE
            }
        }
        viewModel.selectedServer.observe(viewLifecycleOwner) { server ->
            adapter.setSelectedServer(server)
        }

        val activity = requireActivity() as MainActivity
        // Shows the loading overlay and reloads the server list after a short delay
        activity.setRefreshAction {
            val rlLoading = requireView().findViewById<RelativeLayout>(R.id.rlLoading)
            // While the overlay is visible, repeated refresh requests are ignored. This means only
            // one delayed reload is queued until the next non-empty list hides the overlay.
            if (rlLoading.visibility != View.VISIBLE) {
                rlLoading.visibility = View.VISIBLE
                rlLoading.postDelayed({
                    viewModel.refreshServers()
                }, 3000)
            }
        }

        // This event is logged each time the view is created, not just once per fragment instance.
        analytics.logEvent("servers_list_open")
    }
}
