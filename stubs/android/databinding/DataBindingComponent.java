package android.databinding;

/**
 * Stand-in for the data-binding library's DataBindingComponent: the binding adapters a binding may be given. The app's bindings use none.
 */
public interface DataBindingComponent {
}
