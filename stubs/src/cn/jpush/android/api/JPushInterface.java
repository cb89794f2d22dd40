/*
 * Stand-in for the JPush push service (not rebuilt here): this device never registers for push,
 * so its registration id is empty.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    /**
     * The context is ignored and the answer never changes.
     */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
