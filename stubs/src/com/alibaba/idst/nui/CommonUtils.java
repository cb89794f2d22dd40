/*
 * Stand-in for the Alibaba NUI speech SDK's CommonUtils (no registry serves the SDK). The SDK copies its
 * model files from the app's assets into a workspace folder; the stand-in has no model files, so it only
 * makes that folder.
 */
package com.alibaba.idst.nui;

import android.content.Context;

import java.io.File;

public class CommonUtils {
    public static String getModelPath(Context context) {
        return new File(context.getFilesDir(), "nui").getAbsolutePath();
    }

    public static boolean copyAssetsData(Context context) {
        File workspace = new File(getModelPath(context));
        return workspace.isDirectory() || workspace.mkdirs();
    }
}
