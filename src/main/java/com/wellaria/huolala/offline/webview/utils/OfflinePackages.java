/*
 * A fixed list of package names, with one entry.
 */
package com.wellaria.huolala.offline.webview.utils;

/**
 * The offline packages' business names; the home page's offweb parameter names the first.
 */
public class OfflinePackages {
    public static final String[] NAMES = {"clarii"};
}
