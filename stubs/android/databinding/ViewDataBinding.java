package android.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the data-binding library's ViewDataBinding (its members keep their obfuscated names): the base of a
 * generated binding. It maps a bound layout's views to the binding's indices and runs the pending bindings.
 */
public abstract class ViewDataBinding {

    private View root;

    /** Included layouts; the app's bindings include none. */
    public static class IncludedLayouts {
    }

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
    }

    /**
     * Maps the views under root: a view tagged "layout/..._N" or "binding_N" goes to index N, and a view whose id
     * viewsWithIds holds goes to that index.
     */
    protected static Object[] a(DataBindingComponent bindingComponent, View root, int count, IncludedLayouts includes,
            SparseIntArray viewsWithIds) {
        Object[] views = new Object[count];
        mapViews(root, views, viewsWithIds);
        return views;
    }

    private static void mapViews(View view, Object[] views, SparseIntArray viewsWithIds) {
        Object tag = view.getTag();
        if (tag instanceof String && (((String) tag).startsWith("layout/") || ((String) tag).startsWith("binding_"))) {
            String name = (String) tag;
            views[Integer.parseInt(name.substring(name.lastIndexOf('_') + 1))] = view;
        } else if (viewsWithIds != null && viewsWithIds.indexOfKey(view.getId()) >= 0) {
            views[viewsWithIds.get(view.getId())] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapViews(group.getChildAt(i), views, viewsWithIds);
            }
        }
    }

    /** Ties this binding to its root view. */
    protected void b_(View root) {
        this.root = root;
    }

    /** Marks every binding dirty and asks for a rebind. */
    public abstract void d();

    /** Whether some binding is dirty. */
    public abstract boolean e();

    /** Runs the bindings and clears the dirty marks. */
    protected abstract void c();

    /** Sets a variable; false when the binding has no such variable. */
    public abstract boolean a(int variableId, Object value);

    /** An observed field has changed; true when that marks a binding dirty. */
    protected abstract boolean a(int localFieldId, int fieldId);

    /** Asks for a rebind: the pending bindings run at once. */
    protected void g() {
        b();
    }

    /** Runs the pending bindings. */
    public void b() {
        if (e()) {
            c();
        }
    }
}
