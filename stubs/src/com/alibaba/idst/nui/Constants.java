/*
 * Stand-in for the Alibaba NUI speech SDK's Constants (no registry serves the SDK): the enums the app
 * and the NativeNui stand-in use, with only the values they name.
 */
package com.alibaba.idst.nui;

public class Constants {
    public enum LogLevel {
        LOG_LEVEL_WARNING, LOG_LEVEL_NONE;

        public static int toInt(LogLevel level) {
            return level.ordinal();
        }
    }

    /** TYPE_P2T: push to talk, the dialog lasts from startDialog to stopDialog. */
    public enum VadMode { TYPE_P2T }

    public enum AudioState { STATE_OPEN, STATE_PAUSE, STATE_CLOSE }

    public enum NuiEvent { EVENT_TRANSCRIBER_STARTED, EVENT_SENTENCE_END, EVENT_TRANSCRIBER_COMPLETE, EVENT_ASR_ERROR }
}
