/*
 * Shows a feedback form and writes each submission to the Firebase Realtime Database under
 * "feedback". On send, it stores a Feedback record built from DeviceInfo and AppStorage values,
 * switches to the "sent" panel and sets appState.isFeedbackForBuild. The next time the view is
 * created, that flag decides which panel appears first. Paid users are also sent back and offered
 * a mail composer prefilled with their message. Each time the view is created, loadFeedbackData
 * runs once and deletes every stored entry whose key contains "B_FREE".
 */
package com.fenvedex.freevpn.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.fenvedex.freevpn.R
import com.fenvedex.travelvpn.model.Feedback
import app.purchase.FeedbackFragmentArgs
import app.services.AnalyticsManager
import app.services.AppStorage
import app.services.DeviceInfo
import org.koin.android.ext.android.inject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("DEPRECATION")
class FeedbackFragment : Fragment() {

    // Lazy injection
    private val deviceInfo by inject<DeviceInfo>()
    private val analytics by inject<AnalyticsManager>()
    private val appState by inject<AppStorage>()

    // Navigation arguments
    private val navArgs by navArgs<FeedbackFragmentArgs>()

    /**
     * Formats to minute resolution. Two sends from the same device and status within one minute
     * produce the same child key, so the later setValue overwrites the earlier record.
     */
    private val dateFormat = SimpleDateFormat("yyyy_MM_dd__HH_mm", Locale.US)

    // Clear old FREE feedbacks
    private fun loadFeedbackData() {
        val database = FirebaseDatabase.getInstance()
        val myRef = database.getReference("feedback")
        myRef.get().addOnCompleteListener {
            it.isComplete
            val m = if (it.isSuccessful) it.result.value as? Map<String, Any?> else null
        }
        // A single-value listener fires once with the current contents of "feedback" and then
        // detaches. It does not keep watching for new entries.
        myRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
            }

            override fun onDataChange(snapshot: DataSnapshot)
            {
                // clear FREE feedbacks
                val m = snapshot.value as? Map<String, Any?> ?: return
                // Keys written by btnSend start with "A_VIP_" or "B_FREE_", so this removes every
                // free-user entry and keeps the paid ones. Each removeValue is started without
                // waiting for its result.
                m.forEach { key, _ -> if (key.contains("B_FREE")) myRef.child(key).removeValue() }
            }
        })
    }

    /**
     * Any view attached to the current window supplies a usable token, so either EditText closes
     * the same keyboard.
     */
    private fun hideKeyboard(view: View) {
        val imm = requireContext().getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    @SuppressLint("QueryPermissionsNeeded")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // если заполнена форма, блокируем кнопку СЕНД
        if (appState.isFeedbackForBuild) {
            requireView().findViewById<LinearLayout>(R.id.layoutFeedbackSent).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutFeedbackForm).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.layoutFeedbackSent).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutFeedbackForm).visibility = View.VISIBLE
        }
        // если платящий юзер, то скрываем поле с email
        if (appState.isUserPaid) requireView().findViewById<EditText>(R.id.etEmail).visibility = View.GONE
        // написать фидбек
        requireView().findViewById<Button>(R.id.btnNewFeedback).setOnClickListener {
            // This only swaps the panels. isFeedbackForBuild stays true, so the form is hidden
            // again the next time the view is created.
            requireView().findViewById<LinearLayout>(R.id.layoutFeedbackSent).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutFeedbackForm).visibility = View.VISIBLE
        }
        // send
        requireView().findViewById<Button>(R.id.btnSend).setOnClickListener {
            // Only a completely empty field is rejected. Whitespace-only text passes and is stored
            // as it is.
            if (requireView().findViewById<EditText>(R.id.etProblemDetails).text.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.feedback_empty), Toast.LENGTH_LONG).show()
            } else {
                val status = if (appState.isUserPaid) "A_VIP_" else "B_FREE_"
                // save in real time database
                val database = FirebaseDatabase.getInstance()
                // The child key takes the form status + formatted time + "__" + device id, for
                // example "B_FREE_<yyyy_MM_dd__HH_mm>__<deviceId>". Its prefix is what
                // loadFeedbackData matches on.
                val myRef = database
                    .getReference("feedback")
                    .child("$status${dateFormat.format(Date())}__${deviceInfo.getDeviceId()}")
                val message = if (requireView().findViewById<EditText>(R.id.etProblemDetails).text.isEmpty()) "" else "${requireView().findViewById<EditText>(R.id.etProblemDetails).text}"

                // The write is started without a completion listener. The code below runs
                // immediately, whatever the outcome of the write.
                myRef.setValue(Feedback(
                    device = "${deviceInfo.getManufacturer()} ${deviceInfo.getModel()}",
                    os_version = deviceInfo.getOsVersion(),
                    app_version = deviceInfo.getAppVersion(),
                    details_msg = message,
                    locale = "${deviceInfo.getLocale()} ${deviceInfo.getCountry()}",
                    date = dateFormat.format(Date()),
                    server_last_connected = appState.selectedServer,
                    locationCountry = deviceInfo.getNetworkCountry(),
                    was_connected_once = appState.isConnected.toString(),
                    connection_error_msg = appState.lastError,
                    first_auth_date = dateFormat.format(Date(appState.firstAuthTimestamp)),
                    user_paid = appState.isUserPaid.toString(),
                    isVpnConnected = navArgs.isConnected.toString(),
                    email = requireView().findViewById<EditText>(R.id.etEmail).text.toString(),
                    protocol = this.getString(R.string.ipsec_ikev2_title))
                )

                // Убираем возможность отправки фидбека повторно
                appState.isFeedbackForBuild = true

                analytics.logEvent("feedback_send")

                requireView().findViewById<LinearLayout>(R.id.layoutFeedbackSent).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutFeedbackForm).visibility = View.GONE
                // hide the new feedback button
                requireView().findViewById<Button>(R.id.btnNewFeedback).visibility = View.GONE
                // hide keyboard
                hideKeyboard(requireView().findViewById<EditText>(R.id.etEmail))
                // hide keyboard
                hideKeyboard(requireView().findViewById<EditText>(R.id.etProblemDetails))
                // Open in-built mail app
                if (appState.isUserPaid) {
                    // Paid users leave this screen first. Then a mailto: intent is built carrying
                    // the app name as subject and the same message text as body.
                    findNavController().popBackStack()
                    val emailIntent = Intent(Intent.ACTION_SENDTO)
                    emailIntent.data = Uri.parse("mailto:")
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    emailIntent.putExtra(Intent.EXTRA_TEXT, message)
                    // Starting the intent only when some activity resolves it avoids an
                    // ActivityNotFoundException on devices with no mail app. In that case nothing
                    // more happens after the pop.
                    if (emailIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(emailIntent)
                    }
                }
            }
        }

        // нажатие на экранную клавишу СЕНД
        requireView().findViewById<EditText>(R.id.etProblemDetails).setOnEditorActionListener(object: TextView.OnEditorActionListener {
            // Routing the keyboard's Send action through performClick reuses the same empty check
            // and send path as the button. Returning true marks the action as handled, and any
            // other action is left to the default handling.
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                return when (actionId) {
                    EditorInfo.IME_ACTION_SEND -> {
                        requireView().findViewById<Button>(R.id.btnSend).performClick()
                        true
                    }
                    else -> false
                }
            }
        })
        // for STAT
        analytics.logEvent("feedback_open")

        // Runs on every view creation, after the click handlers are set up, so the cleanup repeats
        // each time the screen opens.
        loadFeedbackData()
    }

}
