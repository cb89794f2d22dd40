package com.wellaria.huolala.offline.webview.utils;

/**
 * The offline packages' business names; the home page's offweb parameter names the first.
 */
public class c_2 {
    public static final String[] c = {"clarii"};
}
