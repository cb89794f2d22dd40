/*
 * Turns every web view load event into one log line through Logger.INSTANCE, always at the same
 * level 7, so these events can be found together in the log. No state is kept between calls.
 */
package xb;

import logging.Logger;
import wb.WebErrorInfo;
import wb.WebEventRecorder;
import wb.WebRequestInfo;
import wb.WebResponseInfo;

/**
 * Writes the offline web view's load events to the app's log.
 */
public class DefaultWebEventRecorder implements WebEventRecorder {
    @Override
    public void onRequestFinished(WebRequestInfo requestInfo, WebResponseInfo responseInfo) {
        // Logs only the request's URL; responseInfo is ignored, and a null requestInfo throws
        // NullPointerException.
        Logger.INSTANCE.log("web request finished " + requestInfo.url, 7);
    }

    @Override
    public void onLoadException(String url, String exception) {
        Logger.INSTANCE.log("web load exception " + url + " " + exception, 7);
    }

    @Override
    public void onLoadUrl(String url) {
        Logger.INSTANCE.log("web load " + url, 7);
    }

    @Override
    public void onRequestError(WebRequestInfo requestInfo, WebErrorInfo errorInfo) {
        // Joins the URL, numeric code and description with spaces; a null description prints as
        // "null".
        Logger.INSTANCE.log("web request error " + requestInfo.url + " " + errorInfo.errorCode + " " + errorInfo.description, 7);
    }

    @Override
    public void onHttpStatus(String url, int statusCode) {
        // The status is logged whatever its value; success codes are not filtered out.
        Logger.INSTANCE.log("web http status " + url + " " + statusCode, 7);
    }
}
