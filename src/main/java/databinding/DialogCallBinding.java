/*
 * Holds the call dialog's three texts: the number shown, and the call and cancel actions.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.quabeno.clarii.R;

/** Binding of layout/call_phone_dialog. */
public class DialogCallBinding extends LayoutBinding {
  public final TextView tvPhone;

  public final TextView tvCall;

  public final TextView tvCancel;

  /**
   * Each text is looked up once by id; an id the layout lacks leaves its field null.
   */
  public DialogCallBinding(DataBindingComponent component, View root) {
    super(component, root);
    tvPhone = root.findViewById(R.id.tv_phone);
    tvCall = root.findViewById(R.id.tv_call);
    tvCancel = root.findViewById(R.id.tv_cancel);
  }

  public static DialogCallBinding inflate(LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are ignored; DataBindingUtil chooses
    // the binding for the layout id.
    return DataBindingUtil.inflate(inflater, R.layout.call_phone_dialog, null, false);
  }
}
