/*
 * Holds the protocol dialog's texts, buttons and divider line.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.quabeno.clarii.R;

/** Binding of layout/dialog_protocol. */
public class DialogProtocolBinding extends LayoutBinding {
  public final TextView tvTitle;

  public final TextView tvContent;

  public final TextView btnTop;

  public final TextView tvDisagree;

  public final TextView tvAgree;

  public final TextView btnLeft;

  public final View viewLine;

  public final TextView btnRight;

  /**
   * Each view is looked up once by id, and a missing id leaves null. viewLine is v_line; the other
   * fields follow their ids.
   */
  public DialogProtocolBinding(DataBindingComponent component, View root) {
    super(component, root);
    tvTitle = root.findViewById(R.id.tv_title);
    tvContent = root.findViewById(R.id.tv_content);
    btnTop = root.findViewById(R.id.btn_top);
    tvDisagree = root.findViewById(R.id.tv_disagree);
    tvAgree = root.findViewById(R.id.tv_agree);
    btnLeft = root.findViewById(R.id.btn_left);
    viewLine = root.findViewById(R.id.v_line);
    btnRight = root.findViewById(R.id.btn_right);
  }

  public static DialogProtocolBinding inflate(LayoutInflater inflater) {
    // Built directly instead of through DataBindingUtil: the view is inflated plainly, without a
    // parent, and no binding component is passed, since this binding runs no bindings.
    return new DialogProtocolBinding(null, inflater.inflate(R.layout.dialog_protocol, null, false));
  }
}
