/*
 * Hosts the navigation graph, toolbar and drawer for the VPN screens, and reacts to a VpnViewModel
 * held by the activity. onCreate ties the toolbar and drawer to the NavController and registers
 * the click handlers. It then observes connection, review and purchase state. Each navigation
 * change swaps the toolbar menu and its click listener, and locks or unlocks the drawer. A
 * Connected state either launches the in-app review flow, when review info has loaded and a review
 * is wanted, or shows an interstitial ad. Cache directories are emptied each time the activity
 * stops.
 */
package com.fenvedex.freevpn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import app.purchase.VpnFragmentDirections
import app.services.AdsManager
import app.services.AnalyticsManager
import app.vpn.VpnConnectionManager.ConnectionState
import app.vpn.VpnConnectionManager.ConnectionState.Connected
import app.vpn.VpnViewModel
import koin.viewmodel.ScopedViewModelFactory
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.android.inject
import java.io.File

class MainActivity: AppCompatActivity() {

    /**
     * Replaced through setRefreshAction; until then, tapping the refresh item does nothing.
     */
    private var refreshAction: (() -> Unit) = NoOpAction
    private lateinit var navHost: NavController
    /**
     * Created only once askForReview emits true; while it is null, the review branch on connect is
     * skipped.
     */
    private var reviewManager: ReviewManager? = null
    private var reviewInfo: ReviewInfo? = null
    /**
     * Resolved from the activity's Koin scope and stored in the activity's ViewModelStore, so it
     * survives configuration changes.
     */
    private val mainViewModel: VpnViewModel by viewModels {
        ScopedViewModelFactory.createViewModel(this, VpnViewModel::class, scope = getKoinScope())
    }
    private val analytics: AnalyticsManager by inject()
    private val adHelper: AdsManager by inject()

    /**
     * Created once and reused, so a destination change only swaps which listener the toolbar
     * holds.
     */
    private val refreshMenuListener = Toolbar.OnMenuItemClickListener(::onRefreshSelected)
    private val shareMenuListener = Toolbar.OnMenuItemClickListener(::onShareSelected)

    /**
     * External storage is checked first because externalCacheDir may be unavailable when the media
     * isn't mounted.
     */
    private fun clearExternalCache(context: Context) {
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
            clearDirectory(context.externalCacheDir)
    }

    /**
     * Deletes only direct entries; File.delete fails on non-empty subdirectories, so their
     * contents stay.
     */
    private fun clearDirectory(dir: File?) {
        if (dir != null && dir.exists() && dir.isDirectory)
            dir.listFiles().forEach { it.delete() }
    }

    private fun setupListeners() {
        navHost.addOnDestinationChangedListener { _, destination, _ ->
            onDestinationChanged(destination)
        }
        connectButton.setOnClickListener {
            onConnectClick(it)
        }
        disconnectButton.setOnClickListener {
            onDisconnectClick(it)
        }
        secondActionButton.setOnClickListener {
            onSecondActionClick(it)
        }
        settingsButton.setOnClickListener {
            onSettingsClick(it)
        }
    }

    private fun onDestinationChanged(destination: NavDestination) {
        // Visibility is restored first because the purchase branch hides the toolbar and no other
        // branch would show it again.
        toolbar.isVisible = true
        if (destination.id == R.id.authFragment) {
            toolbar.navigationIcon = null
        }
        // Only vpnFragment unlocks the drawer. The servers screen gets a refresh menu. The
        // purchase branch leaves the previous menu and lock mode as they were. All other
        // destinations clear the menu and lock the drawer closed.
        when (destination.id) {
            R.id.vpnFragment -> {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                toolbar.menu.clear()
                toolbar.inflateMenu(R.menu.vpn_menu)
                toolbar.setOnMenuItemClickListener(shareMenuListener)
            }
            R.id.serversFragment -> {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                toolbar.menu.clear()
                toolbar.inflateMenu(R.menu.servers_menu)
                toolbar.setOnMenuItemClickListener(refreshMenuListener)
            }
            R.id.purchaseFragment -> {
                toolbar.isVisible = false
            }
            else -> {
                toolbar.menu.clear()
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
        }
    }

    /**
     * The drawer buttons navigate only from vpnFragment, the source of the VpnFragmentDirections
     * actions; elsewhere a tap only closes the drawer.
     */
    private fun onConnectClick(view: View) {
        drawerLayout.close()
        if (navHost.currentDestination?.id == R.id.vpnFragment) {
            // A null connection state counts as not connected, so false is passed.
            navHost.navigate(
                VpnFragmentDirections.actionToFeedback(mainViewModel.vpnConnectionState.value == Connected)
            )
        }
    }

    private fun onDisconnectClick(view: View) {
        drawerLayout.close()
        if (navHost.currentDestination?.id == R.id.vpnFragment) {
            navHost.navigate(VpnFragmentDirections.actionToDisconnectDialog())
        }
    }

    private fun onSecondActionClick(view: View) {
        drawerLayout.close()
        if (navHost.currentDestination?.id == R.id.vpnFragment) {
            navHost.navigate(VpnFragmentDirections.actionToBrowser())
        }
    }

    private fun onSettingsClick(view: View) {
        drawerLayout.close()
        if (navHost.currentDestination?.id == R.id.vpnFragment) {
            navHost.navigate(VpnFragmentDirections.actionToProtocols())
        }
    }

    /**
     * Only Connected is handled. A loaded review request takes priority over the interstitial ad
     * when a review is to be asked for.
     */
    private fun onConnectionStateChanged(state: ConnectionState) {
        if (state == Connected) {
            if (mainViewModel.askForReview.value == true && reviewInfo != null) {
                // The analytics event is logged when the flow completes, whatever its outcome.
                // setReviewShown runs right away, without waiting for the flow.
                reviewManager?.launchReviewFlow(this, reviewInfo!!)
                    ?.addOnCompleteListener(::onReviewDialogShown)
                mainViewModel.setReviewShown()
            } else {
                adHelper.showInterstitialAd(this)
            }
        }
    }

    private fun onReviewDialogShown(task: Task<Void>) {
        analytics.logEvent("RATE_US_native_dialog_showed")
    }

    /**
     * Review info is requested only when askForReview emits true. A failed request leaves
     * reviewInfo unchanged.
     */
    private fun requestReview(show: Boolean) {
        if (show) {
            // Each true emission creates a fresh manager, replacing any earlier one.
            reviewManager = ReviewManagerFactory.create(this)
            reviewManager?.requestReviewFlow()?.addOnCompleteListener(::onReviewInfoLoaded)
        }
    }

    private fun onReviewInfoLoaded(request: Task<ReviewInfo>) {
        if (request.isSuccessful) {
            // On failure, reviewInfo keeps its previous value, which may still be null.
            reviewInfo = request.result
        }
    }

    private fun onPaidStateChanged(paid: Boolean) {
        // Only unpaid users get askForReview recomputed; the version label is set on every
        // emission.
        if (!paid)
            mainViewModel.updateAskForReview()
        versionText.text = "version: 1.25"
    }

    /**
     * Returns true for every item, so clicks are reported as handled even when the item isn't
     * menuRefresh.
     */
    private fun onRefreshSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menuRefresh) {
            refreshAction.invoke()
        }
        return true
    }

    /**
     * Returns false for other items so they fall through to default handling.
     */
    private fun onShareSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menuShare) {
            analytics.logEvent("btn_share_click")
            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "${getString(R.string.share_text)} https://play.google.com/store/apps/details?id=YOUR_APP_ID")
                type = "text/plain"
            }
            // A null title lets the system chooser show its default heading.
            startActivity(Intent.createChooser(intent, null))
            return true
        }
        return false
    }

    /**
     * Only the most recently set action is kept; the refresh menu item invokes it.
     */
    fun setRefreshAction(action: () -> Unit) {
        refreshAction = action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must run after setContentView, since nav_host_fragment exists only once the layout is
        // inflated.
        navHost = Navigation.findNavController(this, R.id.nav_host_fragment)
        // With vpnFragment as the only top-level destination, it shows the drawer icon and every
        // other destination shows an up arrow.
        val topLevelDestinations = setOf(R.id.vpnFragment)
        val config = AppBarConfiguration.Builder(topLevelDestinations)
            .setOpenableLayout(drawerLayout)
            .setFallbackOnNavigateUpListener(AlwaysFalseSupplier)
            .build()
        toolbar.setupWithNavController(navHost, config)
        navView.setupWithNavController(navHost)
        setupListeners()
        // These are lifecycle-bound LiveData observers, so handlers run only while the activity is
        // at least started.
        mainViewModel.vpnConnectionState.observe(this, Observer(::onConnectionStateChanged))
        mainViewModel.askForReview.observe(this, Observer(::requestReview))
        mainViewModel.purchaseState.observe(this, Observer(::onPaidStateChanged))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // On vpnFragment the home button toggles the drawer; elsewhere it acts as back.
        if (item.itemId == android.R.id.home) {
            if (navHost.currentDestination?.id == R.id.vpnFragment) {
                if (drawerLayout.isOpen)
                    drawerLayout.close()
                else
                    drawerLayout.open()
            } else {
                onBackPressed()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()
        try {
            // Internal and external caches are cleared on every stop, not only when the activity
            // finishes.
            applicationContext?.let {
                clearDirectory(it.cacheDir)
                clearExternalCache(it)
            }
        } catch (err: Exception) {
            // Cache cleanup is best-effort
        }
    }

    /**
     * Used as the fallback for navigate-up in onCreate.
     */
    private object AlwaysFalseSupplier : () -> Boolean {
        override fun invoke() = false
    }

    /**
     * Default refresh action until setRefreshAction supplies one.
     */
    private object NoOpAction : () -> Unit {
        override fun invoke() {
        }
    }

}
