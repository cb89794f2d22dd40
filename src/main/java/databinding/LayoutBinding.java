/*
 * Fills in ViewDataBinding's abstract methods with no-ops, so that subclasses only have to find
 * their views: nothing is observed, pending or accepted as a variable.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Base of the bindings written here in place of the data binding compiler's: each holds its layout's
 * views, and the layouts declare no variables, so there is nothing to bind.
 */
public abstract class LayoutBinding extends ViewDataBinding {
  protected LayoutBinding(DataBindingComponent component, View root) {
    // Zero local fields, so no observables are tracked; this matches onFieldChange always
    // returning false.
    super(component, root, 0);
  }

  /**
   * Nothing to apply, so executePendingBindings leaves the views as they are.
   */
  @Override
  protected void executeBindings() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @Override
  public void invalidateAll() {
  }

  /**
   * Never reports a change, as there are no observed fields.
   */
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  /**
   * False tells the caller the variable id is not accepted, so every setVariable call is ignored.
   */
  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }
}
