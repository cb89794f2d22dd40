/*
 * Holds the camera fragment's container and its preview surface, found once by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.quabeno.clarii.R;

/** Binding of layout/fragment_camera. */
public class FragmentCameraBinding extends LayoutBinding {
  public final FrameLayout fragmentContainer;

  /**
   * A SurfaceView's surface is created and destroyed apart from the view itself, so drawing must
   * wait for its holder's callback.
   */
  public final SurfaceView viewFinder;

  public FragmentCameraBinding(DataBindingComponent component, View root) {
    super(component, root);
    fragmentContainer = root.findViewById(R.id.fragment_container);
    viewFinder = root.findViewById(R.id.view_finder);
  }

  public static FragmentCameraBinding inflate(LayoutInflater inflater) {
    // Inflated without a parent, so the root's layout_ attributes are ignored.
    return DataBindingUtil.inflate(inflater, R.layout.fragment_camera, null, false);
  }
}
