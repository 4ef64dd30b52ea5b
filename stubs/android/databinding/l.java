package android.databinding;

import android.view.ViewStub;

/**
 * Stand-in for the data-binding library's ViewStubProxy under its obfuscated name (l): a ViewStub of a bound layout,
 * with the binding that contains it (e_3) and the binding of the layout that it inflates (b; none here, since the
 * stubs' layouts are not bound).
 */
public class l {

    public final ViewStub a;
    public k e_3;
    public k b;

    public l(ViewStub viewStub) {
        this.a = viewStub;
    }
}
