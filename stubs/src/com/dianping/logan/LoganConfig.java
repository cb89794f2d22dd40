/*
 * Stand-in for the Logan log library's configuration (LoganConfig and its Builder), which no
 * registry serves. Only the members the app calls.
 */
package com.dianping.logan;

public class LoganConfig {
    final String cachePath;
    final String logDir;

    LoganConfig(String cachePath, String logDir) {
        this.cachePath = cachePath;
        this.logDir = logDir;
    }

    /** The builder: cache path, log folder, key and iv (this stand-in writes plain text). */
    public static class Builder {
        private String cachePath;
        private String logDir;

        public Builder setCachePath(String cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setPath(String logDir) {
            this.logDir = logDir;
            return this;
        }

        /**
         * The key is dropped in this stub, and so is the iv below, unlike Logan, which encrypts
         * its logs with them.
         */
        public Builder setEncryptKey16(byte[] key) {
            return this;
        }

        public Builder setEncryptIV16(byte[] iv) {
            return this;
        }

        public LoganConfig build() {
            return new LoganConfig(cachePath, logDir);
        }
    }
}
