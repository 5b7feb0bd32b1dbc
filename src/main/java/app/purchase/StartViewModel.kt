package app.purchase

import androidx.lifecycle.ViewModel
import app.billing.PurchaseProvider
import app.vpn.ServerRepository
import app.vpn.VpnConnectionManager

/**
 * Only holds its three dependencies; it exposes no state or actions.
 */
class StartViewModel (
    private val serversProvider: ServerRepository,
    private val purchaseProvider: PurchaseProvider,
    private val vpnConnectionProvider: VpnConnectionManager
) : ViewModel()
