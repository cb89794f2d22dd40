/*
 * Enables file access on the view before handing out the cache, so the file URLs it resolves can
 * load.
 */
package zb;

import android.webkit.WebView;

/**
 * Makes the offline cache of a web view and lets the view read the installed copies (file URLs).
 */
public class OfflineCacheFactory {
    public static OfflineCache create(WebView view) {
        view.getSettings().setAllowFileAccess(true);
        return new OfflineCache();
    }
}
