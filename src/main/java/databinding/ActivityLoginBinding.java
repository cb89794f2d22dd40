/*
 * Holds the login screen's views, each found once by id in the constructor, so callers never
 * search the tree again.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.quabeno.clarii.R;

/** Binding of layout/activity_login. */
public class ActivityLoginBinding extends LayoutBinding {
  public final ImageView ivBack;

  public final EditText etNumber;

  public final EditText etVerify;

  public final TextView tvGetCode;

  public final TextView tvCountdown;

  public final Button btnLogin;

  public final CheckBox cbAgree;

  public final TextView tvAgreement;

  public final TextView tvPrivacy;

  /**
   * findViewById gives null for an id this layout lacks, and that null stays in the final field.
   * Several fields differ from their ids: ivBack is ic_back, tvGetCode is tv_get_verify,
   * tvCountdown is tv_verify_countdown, tvAgreement is tv_protocol, tvPrivacy is
   * tv_login_contact_second.
   */
  public ActivityLoginBinding(DataBindingComponent component, View root) {
    super(component, root);
    ivBack = root.findViewById(R.id.ic_back);
    etNumber = root.findViewById(R.id.et_number);
    etVerify = root.findViewById(R.id.et_verify);
    tvGetCode = root.findViewById(R.id.tv_get_verify);
    tvCountdown = root.findViewById(R.id.tv_verify_countdown);
    btnLogin = root.findViewById(R.id.bt_login);
    cbAgree = root.findViewById(R.id.cb_agree);
    tvAgreement = root.findViewById(R.id.tv_protocol);
    tvPrivacy = root.findViewById(R.id.tv_login_contact_second);
  }

  public static ActivityLoginBinding inflate(LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are ignored; the type returned depends
    // on DataBindingUtil's choice for this layout id.
    return DataBindingUtil.inflate(inflater, R.layout.activity_login, null, false);
  }
}
