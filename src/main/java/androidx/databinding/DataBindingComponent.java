package androidx.databinding;

/**
 * The app's binding component, as the data binding compiler generates it: no layout uses a binding
 * adapter held by an instance, so it has no members.
 */
public interface DataBindingComponent {
}
