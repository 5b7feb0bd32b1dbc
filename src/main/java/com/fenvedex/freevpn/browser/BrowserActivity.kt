package com.fenvedex.freevpn.browser

import android.content.ComponentCallbacks
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import app.services.AnalyticsManager
import com.fenvedex.freevpn.R
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import kotlin.jvm.internal.Lambda

class BrowserActivity : AppCompatActivity() {
    private val analytics = lazy(AnalyticsManagerLazy(this, null, null))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // Pages open inside this screen, not in another browser.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(getString(R.string.browser_start_page))
        (analytics.value as AnalyticsManager).logEvent("browser_open")
    }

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
