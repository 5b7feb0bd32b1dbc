package com.fenvedex.freevpn.browser

import android.content.ComponentCallbacks
import app.services.AnalyticsManager
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import kotlin.jvm.internal.Lambda

class BrowserActivity {
    /**
     * Resolves AnalyticsManager from the Koin container reachable through callbacks on every
     * invoke; qualifier and parameters may be null.
     */
    class AnalyticsManagerLazy(
        private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : Lambda<Any?>(0), Function0<Any?> {
        override fun invoke(): Any? {
            return callbacks.getKoin().get(AnalyticsManager::class, qualifier, parameters)
        }
    }
}
