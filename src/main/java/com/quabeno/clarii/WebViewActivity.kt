package com.quabeno.clarii

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.databinding.DataBindingUtil
import databinding.ActivityWebBinding

/**
 * A plain WebView screen for one address: the agreement and privacy pages, and the videos the main
 * page plays (a downloaded one by its file URI).
 */
class WebViewActivity : ComponentActivity() {
    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_SYNC_NATIVE_COOKIE = "syncNativeCookie"

        fun start(context: Context, url: String, syncNativeCookie: Boolean = false) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_SYNC_NATIVE_COOKIE, syncNativeCookie)
            )
        }
    }

    private lateinit var binding: ActivityWebBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_web)
        binding.webview.settings.javaScriptEnabled = true
        binding.webview.settings.domStorageEnabled = true
        binding.webview.settings.allowFileAccess = true
        // Links open in this screen rather than in a browser.
        binding.webview.webViewClient = WebViewClient()
        if (intent.getBooleanExtra(EXTRA_SYNC_NATIVE_COOKIE, false)) {
            // The page gets the cookies the app's own WebViews hold, third-party ones too.
            CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webview, true)
            CookieManager.getInstance().flush()
        }
        binding.webview.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
    }
}
