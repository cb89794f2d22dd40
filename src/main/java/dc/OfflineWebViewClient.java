/*
 * Wraps a replaceable WebViewClient. Every callback goes to the delegate, and the two error
 * callbacks report to the controller first. The controller is fixed at construction, while
 * setDelegate can swap the delegate at any time; null restores a plain WebViewClient, so delegate
 * is never null.
 */
package dc;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import wb.WebErrorInfo;
import wb.WebRequestInfo;

/**
 * The offline web view's own client. The page comes from the offline cache through the URL the
 * cache resolves; this client reports failed requests and HTTP errors to the controller and passes
 * every callback on to the delegate, the client set from outside.
 */
public class OfflineWebViewClient extends WebViewClient {
    private final OfflineWebController controller;
    /**
     * A plain WebViewClient does the default handling, so callbacks behave normally before any
     * setDelegate call.
     */
    private WebViewClient delegate = new WebViewClient();

    public OfflineWebViewClient(OfflineWebController controller) {
        this.controller = controller;
    }

    public void setDelegate(WebViewClient delegate) {
        this.delegate = delegate == null ? new WebViewClient() : delegate;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The delegate decides; the plain client returns false, so the web view loads the URL
        // itself.
        return delegate.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null from the delegate lets the web view fetch the resource normally.
        return delegate.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        delegate.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        delegate.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This overload runs for failed subresources as well as the main page. The controller
        // hears of each failure before the delegate does, and a null description becomes the text
        // "null" through String.valueOf.
        controller.onRequestError(new WebRequestInfo(request.getUrl().toString()),
                new WebErrorInfo(error.getErrorCode(), String.valueOf(error.getDescription())));
        delegate.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Runs for responses with status 400 or above. Only the URL and the code, e.g. 404, reach
        // the controller; the delegate still gets the full response.
        controller.onHttpStatus(request.getUrl().toString(), errorResponse.getStatusCode());
        delegate.onReceivedHttpError(view, request, errorResponse);
    }
}
