/*
 * Holds the one-button dialog's title, content and button text.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.quabeno.clarii.R;

/** Binding of layout/dialog_one_button. */
public class DialogTipBinding extends LayoutBinding {
  public final TextView title;

  public final TextView content;

  public final TextView button;

  /**
   * button is button_text; title and content match their ids. A missing id leaves its field null.
   */
  public DialogTipBinding(DataBindingComponent component, View root) {
    super(component, root);
    title = root.findViewById(R.id.title);
    content = root.findViewById(R.id.content);
    button = root.findViewById(R.id.button_text);
  }

  public static DialogTipBinding inflate(LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are ignored; DataBindingUtil picks the
    // binding for the layout id.
    return DataBindingUtil.inflate(inflater, R.layout.dialog_one_button, null, false);
  }
}
