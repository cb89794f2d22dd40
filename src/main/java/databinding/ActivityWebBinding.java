/*
 * Gives typed access to the web screen's WebView, found once by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.quabeno.clarii.R;

/** Binding of layout/activity_web. */
public class ActivityWebBinding extends LayoutBinding {
  public final WebView webview;

  public ActivityWebBinding(DataBindingComponent component, View root) {
    super(component, root);
    // The layout's webview must be a WebView or a subclass; otherwise this assignment throws
    // ClassCastException.
    webview = root.findViewById(R.id.webview);
  }

  public static ActivityWebBinding inflate(LayoutInflater inflater) {
    // Inflated without a parent, so the root's layout_ attributes are ignored.
    return DataBindingUtil.inflate(inflater, R.layout.activity_web, null, false);
  }
}
