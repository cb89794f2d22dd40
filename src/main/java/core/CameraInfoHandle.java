/*
 * An immutable holder of one camera id.
 */
package core;

/**
 * The info of one open camera.
 */
public class CameraInfoHandle {
  public final String cameraId;

  public CameraInfoHandle(String cameraId) {
    this.cameraId = cameraId;
  }
}
