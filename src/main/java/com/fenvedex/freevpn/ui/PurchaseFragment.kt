/*
 * Shows a subscription purchase screen: it observes five product LiveData streams from
 * PurchaseViewModel to fill price labels and sends taps on four plan rows and a trial button to
 * view-model purchase calls that need the hosting MainActivity. Purchase results come back through
 * another LiveData and produce analytics events and alert dialogs. The navigation argument
 * isFirstTime decides whether a successful purchase shows a dialog and whether the screen closes
 * after any result. All observers use viewLifecycleOwner, so they stop when the view is destroyed
 * and are registered again each time the view is recreated.
 */
package com.fenvedex.freevpn.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.fenvedex.freevpn.MainActivity
import com.fenvedex.freevpn.R
import app.purchase.PurchaseFragmentArgs
import app.purchase.PurchaseViewModel
import app.services.AnalyticsManager
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel

class PurchaseFragment : Fragment() {
    /**
     * Koin supplies this view model, scoped to the fragment; its LiveData fields drive every price
     * label and the purchase result handling below.
     */
    private val viewModel by viewModel<PurchaseViewModel>()
    /**
     * Lazy, so the Koin lookup happens on the first logEvent call rather than at construction.
     */
    private val analytics by lazy { get<AnalyticsManager>() }
    /**
     * Holds isFirstTime, which onPurchaseStateChanged reads to choose between showing a success
     * dialog and closing the screen.
     */
    private val navArgs by navArgs<PurchaseFragmentArgs>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_purchase, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.close_icon)
            .setOnClickListener {
                analytics.logEvent("SUBS_close_icon")
                view.findNavController().navigateUp()
            }

        // Product-to-label mapping: monthly fills priceFirst, yearly fills priceSecond, lifetime
        // fills priceThird, subscription fills priceFourth, and weekly fills the trial text.
        viewModel.monthlyProducts.observe(viewLifecycleOwner, Observer {
            bindFirstPrice(it)
        })

        viewModel.yearlyProducts.observe(viewLifecycleOwner, Observer {
            bindSecondPrice(it)
        })

        viewModel.lifetimeProducts.observe(viewLifecycleOwner, Observer {
            bindThirdPrice(it)
        })

        viewModel.subscriptionProducts.observe(viewLifecycleOwner, Observer {
            bindFourthPrice(it)
        })

        viewModel.weeklyProducts.observe(viewLifecycleOwner, Observer {
            bindTrialText(it)
        })

        // Row-to-purchase mapping: sevenDays calls purchaseWeekly, sixMonth calls purchaseYearly,
        // oneMonth calls purchaseMonthly, twelveMonths calls purchaseSubscription, and tryButton
        // calls purchaseLifetime.
        view.findViewById<RelativeLayout>(R.id.sevenDays)
            .setOnClickListener {
                onSevenDaysClicked(it)
            }

        view.findViewById<RelativeLayout>(R.id.sixMonth)
            .setOnClickListener {
                onSixMonthsClicked(it)
            }

        view.findViewById<RelativeLayout>(R.id.oneMonth)
            .setOnClickListener {
                onOneMonthClicked(it)
            }

        view.findViewById<RelativeLayout>(R.id.twelveMonths)
            .setOnClickListener {
                onTwelveMonthsClicked(it)
            }

        view.findViewById<Button>(R.id.tryButton)
            .setOnClickListener {
                onTrialClicked(it)
            }

        view.findViewById<TextView>(R.id.unsubscribeHelp)
            .setOnClickListener {
                openUnsubscribeHelp(it)
            }

        viewModel.purchaseResult.observe(viewLifecycleOwner, Observer {
            onPurchaseStateChanged(it)
        })
        // Logged on every onViewCreated, so coming back to this screen from the back stack logs
        // the event again.
        analytics.logEvent("SUBS_screen_open")
    }

    /**
     * A null state is neither PURCHASED nor PENDING, so it takes the "not complete" branch with
     * "null" as the state parameter. For example, PENDING logs SUBS_failed_to_pay with
     * why="pending" and shows subs_pending.
     */
    private fun onPurchaseStateChanged(state: Int?) {
        // Declared without an initializer; Kotlin accepts this because it is assigned exactly
        // once, and only in the non-purchased branch where it is used.
        val bundle: Bundle
        if (state == Purchase.PurchaseState.PURCHASED) {
            analytics.logEvent("SUBS_success_paid")
            // Opened as first time, the screen pops right after, so no success dialog is shown;
            // failure dialogs are shown either way.
            if (!navArgs.isFirstTime) {
                showMessage(R.string.subscription_success)
            }
        } else {
            bundle = Bundle()
            bundle.putString("state", state.toString())
            if (state == Purchase.PurchaseState.PENDING) {
                bundle.putString("why", "pending")
                analytics.logEventWithParams("SUBS_failed_to_pay", bundle)
                showMessage(R.string.subs_pending)
            } else {
                bundle.putString("why", "not complete")
                analytics.logEventWithParams("SUBS_failed_to_pay", bundle)
                showMessage(R.string.sub_not_complete)
            }
        }
        // Runs for every state, failed ones included, so a screen opened as first time
        // always closes after the first result.
        if (navArgs.isFirstTime) findNavController().navigateUp()
    }

    private fun openUnsubscribeHelp(view: View) {
        analytics.logEvent("SUBS_how_to_unsubscribe")
        // Hands the help page URI to whichever app handles ACTION_VIEW.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/7018481")))
    }

    private fun onTrialClicked(view: View) {
        // The trial button starts the lifetime purchase flow. The cast requires the host activity
        // to be MainActivity and throws ClassCastException otherwise.
        viewModel.purchaseLifetime(requireActivity() as MainActivity)
        analytics.logEvent("SUBS_Trial_click")
    }

    private fun bindTrialText(product: ProductDetails) {
        val text = view?.findViewById<View>(R.id.textTimes) as TextView
        val freePriodFormat :String = getString(R.string.trial_period_explain)
        // trial_period_explain is a format string; the weekly product's first-phase price fills
        // its placeholder.
        text.text = java.lang.String.format(freePriodFormat, extractPrice(product))
    }

    private fun bindFirstPrice(product: ProductDetails) {

        // Each price binder shows the price_for_only text, a space, and then the price. For
        // example, a formattedPrice of "$4.99" appears at the end of the label.
        val text = view?.findViewById<View>(R.id.priceFirst) as TextView
        val freePriodFormat :String = getString(R.string.price_for_only)
        text.text = freePriodFormat + " " + extractPrice(product)
    }

    private fun bindSecondPrice(product: ProductDetails) {
        val text = view?.findViewById<View>(R.id.priceSecond) as TextView
        val freePriodFormat :String = getString(R.string.price_for_only)
        text.text = freePriodFormat + " " + extractPrice(product)
    }

    private fun bindThirdPrice(product : ProductDetails){
        val text = view?.findViewById<View>(R.id.priceThird) as TextView
        var freePriodFormat :String = getString(R.string.price_for_only)
        text.text = freePriodFormat + " " + extractPrice(product)
    }

    private fun bindFourthPrice(product : ProductDetails){
        val text = view?.findViewById<View>(R.id.priceFourth) as TextView
        var freePriodFormat :String = getString(R.string.price_for_only)
        text.text = freePriodFormat + " " + extractPrice(product)
    }

    // Formatted price of the first pricing phase of the first subscription offer
    private fun extractPrice(product: ProductDetails): String? {
        // Returns null when the product has no subscription offers or no pricing phases. Because
        // only the first phase is read, an offer that begins with a trial phase shows the trial
        // phase price instead of the recurring price.
        val offer = product.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.firstOrNull()

        val formattedPrice = offer?.formattedPrice

        return formattedPrice
    }

    private fun onSevenDaysClicked(view: View) {
        // Each plan handler starts the purchase before logging its click event; the result arrives
        // later through purchaseResult.
        val activity = requireActivity() as MainActivity
        viewModel.purchaseWeekly(activity)
        analytics.logEvent("SUBS_7days_click")
    }

    private fun onSixMonthsClicked(view: View) {
        val activity = requireActivity() as MainActivity
        viewModel.purchaseYearly(activity)
        analytics.logEvent("SUBS_6months_click")
    }

    private fun onOneMonthClicked(view: View) {
        val activity = requireActivity() as MainActivity
        viewModel.purchaseMonthly(activity)
        analytics.logEvent("SUBS_1month_click")
    }

    private fun onTwelveMonthsClicked(view: View) {
        val activity = requireActivity() as MainActivity
        viewModel.purchaseSubscription(activity)
        analytics.logEvent("SUBS_12months_click")
    }

    private fun showMessage(messageId: Int) {
        try {
            // If the fragment is detached there is no activity, so no dialog is shown. Any
            // exception while building or showing the dialog is dropped.
            val activity = activity ?: return
            // The OK button only dismisses the dialog; it does not navigate.
            val alertClickListener = DialogInterface.OnClickListener { dialog, which -> dismissDialog(dialog, which) }
            AlertDialog.Builder(activity)
                    .setMessage(messageId)
                    .setPositiveButton(R.string.ok, alertClickListener)
                    .create().show()
        } catch (e: Exception) {
        }
    }

    private fun dismissDialog(dia: DialogInterface, view: Int) {
        // The button index passed as the second argument is ignored; every click dismisses the
        // dialog.
        dia.dismiss()
    }
}
