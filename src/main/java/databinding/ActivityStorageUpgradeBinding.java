/*
 * Holds the storage upgrade screen's back icon, status image, texts and button, each found once by
 * id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;

import com.quabeno.clarii.R;

/** Binding of layout/activity_storage_upgrade. */
public class ActivityStorageUpgradeBinding extends LayoutBinding {
  public final ImageView ivBack;

  public final ImageView ivUpgradeStatus;

  public final TextView tvUpgradeContent;

  public final TextView tvErrorTips;

  public final Button btnUpgrade;

  /**
   * A missing id leaves its field null. ivBack is ic_back, tvUpgradeContent is tv_desc,
   * tvErrorTips is tv_error, and the others match their ids.
   */
  public ActivityStorageUpgradeBinding(DataBindingComponent component, View root) {
    super(component, root);
    ivBack = root.findViewById(R.id.ic_back);
    ivUpgradeStatus = root.findViewById(R.id.iv_upgrade_status);
    tvUpgradeContent = root.findViewById(R.id.tv_desc);
    tvErrorTips = root.findViewById(R.id.tv_error);
    btnUpgrade = root.findViewById(R.id.btn_upgrade);
  }

  public static ActivityStorageUpgradeBinding inflate(LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are ignored; the result is cast to this
    // type from DataBindingUtil's choice.
    return DataBindingUtil.inflate(inflater, R.layout.activity_storage_upgrade, null, false);
  }
}
