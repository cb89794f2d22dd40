/*
 * A WebView that loads pages through an offline cache and reports load events to a recorder. Each
 * constructor calls initComponents, which builds the cache, a DefaultWebEventRecorder and an
 * OfflineWebViewClient, and installs that client as the real one. After that, setWebViewClient
 * only changes the client's delegate. Both loadUrl overloads report the requested URL and then
 * load whatever the cache resolves it to. The recorder callbacks pass straight to tracker, and
 * both destroy and detaching from the window destroy the cache.
 */
package com.wellaria.huolala.offline.webview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dc.OfflineWebController;
import dc.OfflineWebViewClient;

import java.util.Map;

import wb.WebErrorInfo;
import wb.WebEventRecorder;
import wb.WebRequestInfo;
import wb.WebResponseInfo;

import zb.OfflineCache;
import zb.OfflineCacheFactory;

import xb.DefaultWebEventRecorder;

/**
 * 离线包WebView增强
 */
public class EnhOfflineWebView extends WebView implements OfflineWebController, WebEventRecorder {

    /**
     * These are public and not final, so other code can swap the cache, client or recorder after
     * construction.
     */
    public OfflineCache cache;
    public OfflineWebViewClient client;
    public WebEventRecorder tracker;

    public EnhOfflineWebView(Context context) {
        super(context);
        initComponents();
    }

    public EnhOfflineWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents();
    }

    public EnhOfflineWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponents();
    }

    @Override
    public void onRequestFinished(WebRequestInfo requestInfo, WebResponseInfo responseInfo) {
        tracker.onRequestFinished(requestInfo, responseInfo);
    }

    @Override
    public void onLoadException(String url, String exception) {
        tracker.onLoadException(url, exception);
    }

    @Override
    public void onLoadUrl(String url) {
        tracker.onLoadUrl(url);
    }

    @Override
    public void onRequestError(WebRequestInfo requestInfo, WebErrorInfo errorInfo) {
        tracker.onRequestError(requestInfo, errorInfo);
    }

    @Override
    public void onHttpStatus(String url, int statusCode) {
        tracker.onHttpStatus(url, statusCode);
    }

    @Override
    public void destroy() {
        super.destroy();

        // The cache is destroyed both here and on detach, so one view can call cache.destroy
        // twice.
        cache.destroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        cache.destroy();
    }

    @Override
    public void loadUrl(String url) {
        // The recorder gets the URL before cache resolution, so recorded events show the address
        // that was asked for.
        tracker.onLoadUrl(url);

        super.loadUrl(cache.resolveUrl(url));
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        tracker.onLoadUrl(url);

        super.loadUrl(cache.resolveUrl(url), additionalHttpHeaders);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The given client is not installed on the view. The offline client stays in place and
        // passes calls on to it.
        this.client.setDelegate(client);
    }

    public final void initComponents() {
        cache = OfflineCacheFactory.create(this);
        tracker = new DefaultWebEventRecorder();

        client = new OfflineWebViewClient(this);
        // Calling super bypasses the override above. Otherwise the offline client would become its
        // own delegate instead of the view's client.
        super.setWebViewClient(client);
    }

    @Override
    public void reloadOfflineWeb() {

    }
}
