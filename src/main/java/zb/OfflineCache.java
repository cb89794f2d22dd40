/*
 * Rewrites page URLs to installed offline copies. The URL is kept unless it is hierarchical,
 * carries offweb, offline use is on and NAME's index.html exists as a file. Any failed check falls
 * back to the original URL.
 */
package zb;

import android.net.Uri;

import com.quabeno.clarii.utils.AppPreferences;
import com.wellaria.huolala.offline.webview.utils.OfflinePackageFiles;

import java.io.File;

/**
 * Maps a page URL that names an offline package (its offweb parameter) to the installed copy of
 * that package, files/offweb/NAME/index.html, while offline use is on.
 */
public class OfflineCache {

    /** The local copy's file URL (keeping the fragment, the page's route), else url itself. */
    public String resolveUrl(String url) {
        Uri uri = Uri.parse(url);
        // getQueryParameter throws on opaque URIs such as mailto:, so those count as having no
        // package.
        String name = uri.isHierarchical() ? uri.getQueryParameter("offweb") : null;
        if (name == null || !AppPreferences.INSTANCE.isOfflineEnabled()) {
            return url;
        }
        File index = new File(OfflinePackageFiles.installDir(name), "index.html");
        if (!index.isFile()) {
            return url;
        }
        String fragment = uri.getEncodedFragment();
        // Only the fragment survives, so the query is dropped: for example, ...?offweb=shop#/cart
        // becomes the file URL of shop's index.html plus #/cart.
        return Uri.fromFile(index) + (fragment == null ? "" : "#" + fragment);
    }

    /** Holds no resources, so it may be called any number of times. */
    public void destroy() {
    }
}
