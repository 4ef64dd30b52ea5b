package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data-binding library's ViewStubProxy (its members keep their obfuscated names): a ViewStub of a
 * bound layout, with the binding that contains it (e_3) and the binding of the layout that it inflates (b; none here, since the
 * stubs' layouts are not bound).
 */
public class ViewStubProxy {

    public final ViewStub a;
    public ViewDataBinding e_3;
    public ViewDataBinding b;

    public ViewStubProxy(ViewStub viewStub) {
        this.a = viewStub;
    }
}
