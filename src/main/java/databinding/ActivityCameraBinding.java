/*
 * Gives typed access to the camera screen's container, found once by id when the binding is built.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.quabeno.clarii.R;

/** Binding of layout/activity_camera. */
public class ActivityCameraBinding extends LayoutBinding {
  public final FrameLayout cameraContainer;

  public ActivityCameraBinding(DataBindingComponent component, View root) {
    super(component, root);
    cameraContainer = root.findViewById(R.id.camera_container);
  }

  public static ActivityCameraBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root's layout_ attributes are ignored.
    // DataBindingUtil picks the binding for the layout id, and the result is cast to this type.
    return DataBindingUtil.inflate(inflater, R.layout.activity_camera, null, false);
  }
}
