/*
 * Wraps a checked camera exception in one app-level type; the original stays available as the
 * cause.
 */
package compat;

/**
 * A camera the system could not reach (the system's CameraAccessException).
 */
public class CameraAccessError extends Exception {
  public CameraAccessError(Throwable cause) {
    super(cause);
  }
}
