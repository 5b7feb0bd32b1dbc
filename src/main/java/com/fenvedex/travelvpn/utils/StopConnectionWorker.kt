/*
 * Runs as a WorkManager task that stops the VPN connection through the App's connection manager
 * and logs an analytics event. Any exception, including a context that is not App, is caught,
 * logged with this class name, and reported as failure, which WorkManager does not retry.
 */
package com.fenvedex.travelvpn.utils

import android.content.Context
import android.os.Bundle
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.firebase.analytics.FirebaseAnalytics
import com.fenvedex.travelvpn.app.App

class StopConnectionWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        return try {
            (appContext as App).getVpnConnectionManager().stop()
            FirebaseAnalytics.getInstance(appContext).logEvent("vpn_forced_to_close", null)
            Result.success()
        } catch (e: Exception) {
            val bundle = Bundle().apply {
                putString("where", StopConnectionWorker::class.java.name)
            }
            FirebaseAnalytics.getInstance(appContext).logEvent("Exception_Catch", bundle)
            Result.failure()
        }
    }
}
