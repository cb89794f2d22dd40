/*
 * Reads a CameraInfoHandle's fields through a view. The constructor is private, so from() is the
 * only way to create one.
 */
package interop;

import core.CameraInfoHandle;

/**
 * Reads the camera2 details of a CameraInfoHandle.
 */
public class CameraInfoView {
  private final CameraInfoHandle info;

  private CameraInfoView(CameraInfoHandle info) {
    this.info = info;
  }

  public static CameraInfoView from(CameraInfoHandle info) {
    return new CameraInfoView(info);
  }

  public String getCameraId() {
    return this.info.cameraId;
  }
}
