package com.fenvedex.freevpn.custom_view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import app.vpn.VpnConnectionManager.ConnectionState
import com.fenvedex.freevpn.R
import java.util.Timer
import java.util.TimerTask

/**
 * Connect is reported to the callback only after a 2000 ms delay, while disconnect is reported
 * immediately.
 */
class VpnButton(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private val connectDelayMillis = 2000L
    
    private val progressBar = ProgressBar(context)
    private val connectButton = Button(context)
    // Single logical state for the button.
    private var viewState: ConnectionState = ConnectionState.Disconnected
    private var connectTimer = Timer()
    private var resetTimer = Timer()
    /**
     * Must be assigned before the first click or delayed connect fires, otherwise accessing it
     * throws.
     */
    lateinit var vpnButtonCallback: VpnButtonCallback

    init {
        setupViews()
    }

    /**
     * Only the product is truncated: at 420 dpi, 12 dp gives 31 px.
     */
    private fun dpToPx(dp: Int) = (dp * context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()).toInt()

    private fun setupViews() {
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(CENTER_IN_PARENT)
            bottomMargin = dpToPx(12)
            leftMargin = dpToPx(12)
            rightMargin = dpToPx(12)
            topMargin = dpToPx(12)
        }
        connectButton.layoutParams = layoutParams
        connectButton.text = resources.getString(R.string.connect)
        connectButton.setTextColor(resources.getColor(R.color.vpn_text_color))
        connectButton.isAllCaps = true
        connectButton.textSize = 15f
        connectButton.setBackgroundResource(R.drawable.bg_connect_btn)
        connectButton.z = 1f
        addView(connectButton)

        val progressBarParams = LayoutParams(dpToPx(32), dpToPx(32)).apply {
            addRule(CENTER_VERTICAL)
            addRule(START_OF, connectButton.id)
            marginStart = dpToPx(32)
        }
        progressBar.layoutParams = progressBarParams
        progressBar.indeterminateTintList = ColorStateList.valueOf(resources.getColor(R.color.vpn_text_color))
        progressBar.isIndeterminate = true
        progressBar.isClickable = false
        progressBar.isFocusable = false
        progressBar.z = 100f
        progressBar.visibility = GONE
        addView(progressBar)

        connectButton.setOnClickListener(::onButtonClick)
    }

    private fun onButtonClick(view: View) {
        // Disconnected and Disconnecting start a connect; Connecting, Connected and any other
        // state lead to disconnect.
        if (viewState == ConnectionState.Disconnected || viewState == ConnectionState.Disconnecting) {
            toggleConnection()
        } else {
            disconnect()
        }
    }

    private fun toggleConnection() {
        resetTimer.cancel()
        connectTimer.cancel()

        val newState = if (viewState == ConnectionState.Disconnected || viewState == ConnectionState.Disconnecting) {
            // A cancelled Timer cannot schedule again, so each delayed start needs a fresh one.
            connectTimer = Timer()
            connectTimer.schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask runs on the timer's background thread; post moves the callback
                    // onto the view's UI thread.
                    post { vpnButtonCallback.onConnectStart() }
                }
            }, connectDelayMillis)
            // The button shows Connecting with the spinner during the 2000 ms wait.
            ConnectionState.Connecting
        } else {
            ConnectionState.Connected
        }
        setViewState(newState)
    }

    private fun disconnect() {
        // Cancels the pending delayed start so onConnectStart cannot fire after a disconnect.
        connectTimer.cancel()
        vpnButtonCallback.onDisconnect()
    }

    private fun setViewState(state: ConnectionState) {
        // States not listed leave the views unchanged, but viewState is still updated below.
        when (state) {
            ConnectionState.Disconnected -> {
                connectButton.text = resources.getString(R.string.connect)
                connectButton.setBackgroundResource(R.drawable.bg_connect_btn)
                progressBar.visibility = GONE
            }
            ConnectionState.Connecting -> {
                connectButton.text = resources.getString(R.string.connecting)
                connectButton.setBackgroundResource(R.drawable.bg_connect_btn)
                progressBar.visibility = VISIBLE
            }
            ConnectionState.Connected -> {
                connectButton.text = resources.getString(R.string.connected)
                connectButton.setBackgroundResource(R.drawable.bg_disconnect_btn)
                progressBar.visibility = GONE
            }
            ConnectionState.Disconnecting -> {
                connectButton.text = resources.getString(R.string.connect)
                connectButton.setBackgroundResource(R.drawable.bg_connect_btn)
                progressBar.visibility = VISIBLE
            }
            else -> {}
        }
        viewState = state
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        connectTimer.cancel()
        resetTimer.cancel()
    }

    fun setRealVpnState(state: ConnectionState) {
        setViewState(state)
    }

    interface VpnButtonCallback {
        fun onConnectStart()
        fun onDisconnect()
    }
}
