/*
 * Stand-in for the Logan log library's configuration (LoganConfig and its Builder), which no
 * registry serves; the app calls it under these short names. Only the members the app calls.
 */
package e6;

public class b_2 {
    final String cachePath;
    final String logDir;

    b_2(String cachePath, String logDir) {
        this.cachePath = cachePath;
        this.logDir = logDir;
    }

    /** The builder: cache path, log folder, key and iv (this stand-in writes plain text). */
    public static class b_3 {
        private String cachePath;
        private String logDir;

        public b_3 b(String cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public b_3 e(String logDir) {
            this.logDir = logDir;
            return this;
        }

        public b_3 d(byte[] key) {
            return this;
        }

        public b_3 c(byte[] iv) {
            return this;
        }

        public b_2 a() {
            return new b_2(cachePath, logDir);
        }
    }
}
