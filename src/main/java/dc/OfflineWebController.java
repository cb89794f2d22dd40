/*
 * Adds a reload of the offline page to WebEventRecorder's event methods.
 */
package dc;

import wb.WebEventRecorder;

/**
 * The web view that an OfflineWebViewClient serves: it takes the client's load events.
 */
public interface OfflineWebController extends WebEventRecorder {
    void reloadOfflineWeb();
}
