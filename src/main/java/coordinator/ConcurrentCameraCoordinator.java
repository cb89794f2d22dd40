/*
 * Tracks which cameras can run at the same time, along with a numeric coordination state. The
 * constructor asks the camera manager for sets of ids that can run together and builds a map from
 * each id to partner ids. getConcurrentCameraId returns the first partner that also appears in
 * cameraInfos. setState notifies each listener when the value changes and empties cameraInfos when
 * the state leaves 2.
 */
package coordinator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import compat.CameraAccessError;
import compat.CameraManagerWrapper;

import coordination.CameraCoordination;

import core.CameraInfoHandle;
import core.CameraLog;

import interop.CameraInfoView;

public class ConcurrentCameraCoordinator implements CameraCoordination {
  /**
   * One id can gather partners from several concurrent sets, in the order those sets are visited.
   */
  public final Map<String, List<String>> compatibleCameras;
  public final CameraManagerWrapper cameraManager;
  public int state = 0;
  public final List<CameraCoordination.StateListener> listeners;
  public Set<Set<String>> concurrentCameraIds;
  public List<CameraInfoHandle> cameraInfos;

  public ConcurrentCameraCoordinator(CameraManagerWrapper cameraManager) {
    this.cameraManager = cameraManager;
    this.compatibleCameras = new HashMap<>();
    // If the manager call later fails, this empty set stays in place, and loadConcurrentCameras
    // records no pairs.
    this.concurrentCameraIds = new HashSet<>();
    this.listeners = new ArrayList<>();
    this.cameraInfos = new ArrayList<>();
    this.loadConcurrentCameras();
  }

  @Override
  public int getState() {
    return this.state;
  }

  @Override
  public void addListener(CameraCoordination.StateListener listener) {
    this.listeners.add(listener);
  }

  @Override
  public String getConcurrentCameraId(String cameraId) {
    // Null covers both an id with no recorded partner and an id whose partners are all absent from
    // cameraInfos.
    if (!this.compatibleCameras.containsKey(cameraId)) {
      return null;
    }
    for (String concurrentId : this.compatibleCameras.get(cameraId)) {
      for (CameraInfoHandle cameraInfo : this.cameraInfos) {
        if (concurrentId.equals(CameraInfoView.from(cameraInfo).getCameraId())) {
          return concurrentId;
        }
      }
    }
    return null;
  }

  @Override
  public void setState(int state) {
    if (state != this.state) {
      // Listeners get the old and new values before the field changes, so getState called inside a
      // listener still returns the old state; setting the same value notifies no one.
      for (CameraCoordination.StateListener listener : this.listeners) {
        listener.onStateChanged(this.state, state);
      }
    }
    // Only a move away from 2 clears cameraInfos; setting 2 again keeps the list.
    if (this.state == 2 && state != 2) {
      this.cameraInfos.clear();
    }
    this.state = state;
  }

  // Records, for the first two ids of each concurrent set, each one as the other's partner.
  public final void loadConcurrentCameras() {
    try {
      this.concurrentCameraIds = this.cameraManager.getConcurrentCameraIds();
    } catch (CameraAccessError e) {
      CameraLog.error("Camera2CameraCoordinator", "Failed to get concurrent camera ids");
    }
    for (Set<String> concurrentIds : this.concurrentCameraIds) {
      // Which ids count as first and second follows the set's iteration order: for a set iterated
      // as A, B, C, A maps to B and B to A, while C gets nothing.
      List<String> ids = new ArrayList<>(concurrentIds);
      // Sets with fewer than two ids add no pairs.
      if (ids.size() < 2) continue;
      String primaryId = ids.get(0);
      String secondaryId = ids.get(1);
      // Each list is created the first time an id appears, so later sets append to it instead of
      // replacing it.
      if (!this.compatibleCameras.containsKey(primaryId)) {
        this.compatibleCameras.put(primaryId, new ArrayList<>());
      }
      if (!this.compatibleCameras.containsKey(secondaryId)) {
        this.compatibleCameras.put(secondaryId, new ArrayList<>());
      }
      this.compatibleCameras.get(primaryId).add(ids.get(1));
      this.compatibleCameras.get(secondaryId).add(ids.get(0));
    }
  }

}
