/*
 * Defines the callbacks that the web view's loading reports to. DefaultWebEventRecorder implements
 * each one by writing a single log line, so adding a method here means adding it there too.
 */
package wb;

/**
 * Receives the offline web view's load events: the URLs asked for, finished and failed requests
 * and HTTP statuses.
 */
public interface WebEventRecorder {
    void onRequestFinished(WebRequestInfo requestInfo, WebResponseInfo responseInfo);

    void onLoadException(String url, String exception);

    void onLoadUrl(String url);

    void onRequestError(WebRequestInfo requestInfo, WebErrorInfo errorInfo);

    void onHttpStatus(String url, int statusCode);
}
