package app.vpn

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.billing.PurchaseProvider
import app.services.AppStorage

class VpnViewModel(
    private val storageProvider: AppStorage,
    vpnConnectionProvider: VpnConnectionManager,
    purchaseProvider: PurchaseProvider
) : ViewModel() {
    val vpnConnectionState = vpnConnectionProvider.connectionState
    /**
     * True while the user has not been asked for a review.
     */
    val askForReview = MutableLiveData(!storageProvider.isRateUsClicked)
    val purchaseState = purchaseProvider.isUserPaid

    /**
     * The review was shown, so it is not asked for again.
     */
    fun setReviewShown() {
        storageProvider.setRateUsClicked()
        updateAskForReview()
    }

    fun updateAskForReview() {
        askForReview.value = !storageProvider.isRateUsClicked
    }
}
