package com.wellaria.huolala.offline.webview.utils;

import com.quabeno.clarii.ClariiApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Where the offline packages are installed: files/offweb/NAME, with the installed version in its
 * "version" file.
 */
public class g_2 {
    public static File a(String name) {
        return new File(ClariiApplication.context.getFilesDir(), "offweb" + File.separator + name);
    }

    /** The installed package's version, or "" when none is installed. */
    public static String d(String name) {
        File file = new File(a(name), "version");
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
