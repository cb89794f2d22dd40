/*
 * Stand-in for the Logan log library's upload callback, which no registry serves.
 */
package com.dianping.logan;

/** Called back with the HTTP status (-1 when no answer came) and the answer's body. */
public interface SendLogCallback {
    void onLogSendCompleted(int statusCode, byte[] data);
}
