/*
 * Holds a CameraManager and turns its checked access failure into CameraAccessError, keeping the
 * original as the cause.
 */
package compat;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import java.util.Set;

/**
 * Calls the system CameraManager and reports its access failures as CameraAccessError.
 */
public class CameraManagerWrapper {
  public final CameraManager cameraManager;

  public CameraManagerWrapper(CameraManager cameraManager) {
    this.cameraManager = cameraManager;
  }

  /**
   * Each inner set is a group of camera ids that can stream at once. The system call exists from
   * Android 11 (API 30) on.
   */
  public Set<Set<String>> getConcurrentCameraIds() throws CameraAccessError {
    try {
      return this.cameraManager.getConcurrentCameraIds();
    } catch (CameraAccessException e) {
      throw new CameraAccessError(e);
    }
  }
}
