/*
 * Holds the two-button dialog's title, content and both button texts.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.quabeno.clarii.R;

/** Binding of layout/dialog_two_button. */
public class DialogConfirmBinding extends LayoutBinding {
  public final TextView title;

  public final TextView content;

  public final TextView leftButton;

  public final TextView rightButton;

  /**
   * leftButton is left_button_text and rightButton is right_button_text; title and content match
   * their ids. A missing id leaves null.
   */
  public DialogConfirmBinding(DataBindingComponent component, View root) {
    super(component, root);
    title = root.findViewById(R.id.title);
    content = root.findViewById(R.id.content);
    leftButton = root.findViewById(R.id.left_button_text);
    rightButton = root.findViewById(R.id.right_button_text);
  }

  public static DialogConfirmBinding inflate(LayoutInflater inflater) {
    // Inflated without a parent, so the root's layout_ attributes are ignored; the result is cast
    // from DataBindingUtil's choice for the layout.
    return DataBindingUtil.inflate(inflater, R.layout.dialog_two_button, null, false);
  }
}
