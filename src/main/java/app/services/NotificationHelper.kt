/*
 * Registers the notification channel for VPN status on construction and prepares an intent that
 * reopens AuthActivity with an update_connection flag.
 */
package app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.fenvedex.freevpn.R
import com.fenvedex.freevpn.ui.AuthActivity

class NotificationHelper(context: Context) {
    private val appContext = context
    private val channelId = "vpn_status_channel_id"
    private val notificationId = 100

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing AuthActivity in the task, clearing activities
     * above it and delivering this intent through onNewIntent.
     */
    private val launchIntent = Intent(context, AuthActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra("update_connection", true)
    }

    private fun createStatusChannel() {
        // Channels exist only from Android O; re-creating one with the same id does not duplicate
        // it, so constructing this class repeatedly registers one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = appContext.getString(R.string.channel_name_status)
            val descriptionText = appContext.getString(R.string.channel_description_status)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, name, importance).apply {
                description = descriptionText
            }
            appContext.getSystemService(Context.NOTIFICATION_SERVICE).let {
                (it as NotificationManager).apply {
                    createNotificationChannel(channel)
                }
            }
        }
    }

    init {
        createStatusChannel()
    }
}
