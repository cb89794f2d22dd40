/*
 * An integer state whose listeners get both the old and the new value on each change, plus a
 * lookup from one camera id to another.
 */
package coordination;

/**
 * Coordinates cameras that stream at the same time.
 */
public interface CameraCoordination {
  int getState();

  void setState(int state);

  void addListener(StateListener listener);

  String getConcurrentCameraId(String cameraId);

  interface StateListener {
    void onStateChanged(int prevState, int state);
  }
}
