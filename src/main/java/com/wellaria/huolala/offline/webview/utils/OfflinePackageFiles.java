/*
 * Locates an offline package's install directory under the app's private files and reads its
 * version file. installedVersion builds on installDir, so both follow the same layout.
 */
package com.wellaria.huolala.offline.webview.utils;

import com.quabeno.clarii.ClariiApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Where the offline packages are installed: files/offweb/NAME, with the installed version in its
 * "version" file.
 */
public class OfflinePackageFiles {
    public static File installDir(String name) {
        // Only builds the path; the directory is neither created nor checked.
        return new File(ClariiApplication.context.getFilesDir(), "offweb" + File.separator + name);
    }

    /** The installed package's version, or "" when none is installed. */
    public static String installedVersion(String name) {
        File file = new File(installDir(name), "version");
        try {
            // A missing file gives "" without a read. The content is trimmed, so a trailing
            // newline does not count as part of the version.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
        } catch (Exception e) {
            // Any read failure is treated as if no package were installed.
            return "";
        }
    }
}
