package com.quabeno.clarii.utils

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The main screen's web view (activity_main's d_webview): what inflating the layout needs. The
 * DSBridge members (addJavascriptObject, callHandler) belong to the web bridge.
 */
open class DWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs)
