package com.fenvedex.freevpn

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.fenvedex.travelvpn.app.App
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.strongswan.android.logic.VpnStateService
import java.util.concurrent.Executor

/**
 * Tests run on the app as Robolectric creates it from the manifest (App, Koin). Robolectric keeps
 * static singletons between tests while each test gets a new App, so Koin is stopped after each.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostedTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    private var workManager: WorkManagerImpl? = null

    inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    @After
    fun stopApp() {
        app.getVpnConnectionManager() // Robolectric calls App.onTerminate after this, which releases it
        stopKoin()
        WorkManagerImpl.setDelegate(null)
        workManager?.workDatabase?.close()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds: timers, RxJava and the engine run on other threads. */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** A WorkManager that runs work on the calling thread, with an in-memory database. */
    fun syncWorkManager() {
        val sync = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).build()
        workManager = WorkManagerImpl(app, config, WorkManagerTaskExecutor(sync), true)
        WorkManagerImpl.setDelegate(workManager)
    }

    companion object {
        /** The host creates bound services: Robolectric is handed the binder VpnStateService returns. */
        fun handVpnServiceBinder(): VpnStateService {
            val app = RuntimeEnvironment.getApplication()
            val service = Robolectric.setupService(VpnStateService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(app, VpnStateService::class.java),
                ComponentName(app, VpnStateService::class.java),
                service.onBind(null)
            )
            return service
        }
    }
}
