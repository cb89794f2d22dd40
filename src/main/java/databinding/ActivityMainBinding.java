/*
 * Holds the main screen's views, found once by id: the web view, the video and mask layers, the
 * progress text, and a debug panel with its toggle and buttons.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.quabeno.clarii.R;
import com.quabeno.clarii.utils.DWebView;

/** Binding of layout/activity_main. */
public class ActivityMainBinding extends LayoutBinding {
  /**
   * The d_webview view must be a DWebView in the layout, or the assignment in the constructor
   * throws ClassCastException.
   */
  public final DWebView dWebview;

  public final TextView versionText;

  public final View mask;

  public final VideoView videoView;

  public final TextView otaProgress;

  public final FrameLayout container;

  public final Button debugToggle;

  public final LinearLayout debugPanel;

  public final Button debugClose;

  public final Button exportLog;

  public final Button offlineSwitch;

  public final Button scan;

  public final Button serverEnv;

  /**
   * A missing id leaves its field null. Several names differ from their ids: versionText is
   * tv_version, videoView is video, container is main_content, debugToggle is drag, debugClose is
   * close, exportLog is uploadLogan, offlineSwitch is offline, serverEnv is serverIP.
   */
  public ActivityMainBinding(DataBindingComponent component, View root) {
    super(component, root);
    dWebview = root.findViewById(R.id.d_webview);
    versionText = root.findViewById(R.id.tv_version);
    mask = root.findViewById(R.id.mask);
    videoView = root.findViewById(R.id.video);
    otaProgress = root.findViewById(R.id.ota_progress);
    container = root.findViewById(R.id.main_content);
    debugToggle = root.findViewById(R.id.drag);
    debugPanel = root.findViewById(R.id.debug_panel);
    debugClose = root.findViewById(R.id.close);
    exportLog = root.findViewById(R.id.uploadLogan);
    offlineSwitch = root.findViewById(R.id.offline);
    scan = root.findViewById(R.id.scan);
    serverEnv = root.findViewById(R.id.serverIP);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // Inflated without a parent, so the root's layout_ attributes are ignored; DataBindingUtil
    // picks the binding for the layout id.
    return DataBindingUtil.inflate(inflater, R.layout.activity_main, null, false);
  }
}
