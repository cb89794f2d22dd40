/*
 * Sends camera error messages to logcat at error level, under the caller's tag.
 */
package core;

import android.util.Log;

public class CameraLog {
  public static void error(String tag, String message) {
    Log.e(tag, message);
  }
}
