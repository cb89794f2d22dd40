/*
 * Picks the data binding class for each of nine layouts, which the Android data binding runtime
 * needs. INTERNAL_LAYOUT_ID_LOOKUP turns an R.layout id into a local index from 1 to 9.
 * getDataBinder switches on that index and checks the root view's tag against "layout/<name>_0"
 * before it builds the binding. TAG_LAYOUT_ID_LOOKUP goes the other way, from tag to R.layout id,
 * for getLayoutId. collectDependencies hands the runtime one more mapper, from the base adapters
 * library.
 */
package com.quabeno.clarii;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import databinding.ActivityCameraBinding;
import databinding.ActivityLoginBinding;
import databinding.ActivityMainBinding;
import databinding.ActivityStorageUpgradeBinding;
import databinding.ActivityWebBinding;
import databinding.DialogCallBinding;
import databinding.DialogTipBinding;
import databinding.DialogConfirmBinding;
import databinding.FragmentCameraBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local indices start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can only
   * mean a layout this mapper does not know.
   */
  private static final int LAYOUT_ACTIVITYCAMERA = 1;

  private static final int LAYOUT_ACTIVITYLOGIN = 2;

  private static final int LAYOUT_ACTIVITYMAIN = 3;

  private static final int LAYOUT_ACTIVITYSTORAGEUPGRADE = 4;

  private static final int LAYOUT_ACTIVITYWEB = 5;

  private static final int LAYOUT_CALLPHONEDIALOG = 6;

  private static final int LAYOUT_DIALOGONEBUTTON = 7;

  private static final int LAYOUT_DIALOGTWOBUTTON = 8;

  private static final int LAYOUT_FRAGMENTCAMERA = 9;

  /**
   * Keys are R.layout ids and values are the local indices above. Any id not put here reads back
   * as 0.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(9);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quabeno.clarii.R.layout.activity_camera, LAYOUT_ACTIVITYCAMERA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quabeno.clarii.R.layout.activity_login, LAYOUT_ACTIVITYLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quabeno.clarii.R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quabeno.clarii.R.layout.activity_storage_upgrade, LAYOUT_ACTIVITYSTORAGEUPGRADE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quabeno.clarii.R.layout.activity_web, LAYOUT_ACTIVITYWEB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quabeno.clarii.R.layout.call_phone_dialog, LAYOUT_CALLPHONEDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quabeno.clarii.R.layout.dialog_one_button, LAYOUT_DIALOGONEBUTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quabeno.clarii.R.layout.dialog_two_button, LAYOUT_DIALOGTWOBUTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.quabeno.clarii.R.layout.fragment_camera, LAYOUT_FRAGMENTCAMERA);
  }

  /**
   * Maps a tag string to its R.layout id. The "_0" suffix is part of the tag the root view must
   * carry, and getDataBinder expects the same string.
   */
  private static final java.util.HashMap<String, Integer> TAG_LAYOUT_ID_LOOKUP = new java.util.HashMap<>();

  static {
    TAG_LAYOUT_ID_LOOKUP.put("layout/activity_camera_0", com.quabeno.clarii.R.layout.activity_camera);
    TAG_LAYOUT_ID_LOOKUP.put("layout/activity_login_0", com.quabeno.clarii.R.layout.activity_login);
    TAG_LAYOUT_ID_LOOKUP.put("layout/activity_main_0", com.quabeno.clarii.R.layout.activity_main);
    TAG_LAYOUT_ID_LOOKUP.put("layout/activity_storage_upgrade_0", com.quabeno.clarii.R.layout.activity_storage_upgrade);
    TAG_LAYOUT_ID_LOOKUP.put("layout/activity_web_0", com.quabeno.clarii.R.layout.activity_web);
    TAG_LAYOUT_ID_LOOKUP.put("layout/call_phone_dialog_0", com.quabeno.clarii.R.layout.call_phone_dialog);
    TAG_LAYOUT_ID_LOOKUP.put("layout/dialog_one_button_0", com.quabeno.clarii.R.layout.dialog_one_button);
    TAG_LAYOUT_ID_LOOKUP.put("layout/dialog_two_button_0", com.quabeno.clarii.R.layout.dialog_two_button);
    TAG_LAYOUT_ID_LOOKUP.put("layout/fragment_camera_0", com.quabeno.clarii.R.layout.fragment_camera);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The list is sized for its one entry.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, R.layout.activity_web gives 5 and reaches the activity_web case, while a
    // foreign id gives 0 and skips straight to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is checked before the switch, so a known layout whose view has no tag throws here
      // instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCAMERA: {
          // The string literal is the receiver of equals, so a tag that is not a String fails the
          // match without a cast. A mismatch throws and puts the received tag in the message.
          if ("layout/activity_camera_0".equals(tag)) {
            return new ActivityCameraBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_camera is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYLOGIN: {
          if ("layout/activity_login_0".equals(tag)) {
            return new ActivityLoginBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAIN: {
          // The class names do not follow the layout names for the dialogs. Only the tag decides the
          // match.
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSTORAGEUPGRADE: {
          if ("layout/activity_storage_upgrade_0".equals(tag)) {
            return new ActivityStorageUpgradeBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_storage_upgrade is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYWEB: {
          if ("layout/activity_web_0".equals(tag)) {
            return new ActivityWebBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_web is invalid. Received: " + tag);
        }
        case  LAYOUT_CALLPHONEDIALOG: {
          if ("layout/call_phone_dialog_0".equals(tag)) {
            return new DialogCallBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for call_phone_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGONEBUTTON: {
          if ("layout/dialog_one_button_0".equals(tag)) {
            return new DialogTipBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_one_button is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGTWOBUTTON: {
          if ("layout/dialog_two_button_0".equals(tag)) {
            return new DialogConfirmBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_two_button is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCAMERA: {
          if ("layout/fragment_camera_0".equals(tag)) {
            return new FragmentCameraBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_camera is invalid. Received: " + tag);
        }
      }
    }
    // Only ids missing from the table reach this line, because every case for indices 1 to 9
    // either returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only the first view's tag is checked. A tagged view still falls through to null, since no
    // binding is built from an array.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // DataBindingUtil.bind(view) looks the layout up by its root tag.
    Integer layoutId = tag == null ? null : TAG_LAYOUT_ID_LOOKUP.get(tag);
    // A null tag, or one missing from the map, gives 0.
    return layoutId == null ? 0 : layoutId;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // The layouts declare no variables: BR holds only _all (0).
    return localId == 0 ? "_all" : null;
  }
}
