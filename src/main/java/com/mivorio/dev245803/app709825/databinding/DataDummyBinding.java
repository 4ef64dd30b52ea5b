/*
 * Binds the data_dummy layout, whose only view is the LinearLayout root, and tracks changes in
 * mDirtyFlags bits. a(int,int) sends a first argument of 0, 1 or 2 to markDirty0, markDirty1 or
 * markDirty2, each of which ORs in the value 1, 2 or 4 and returns true only when the second
 * argument is 0. a(int,Object) returns true for seven listed ids without keeping the value. d sets
 * the flags to 128 and calls g, c clears them to 0, and e reports whether any bit is set.
 */
package com.mivorio.dev245803.app709825.databinding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

public final class DataDummyBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * With no id table, the constructor reads only index 0, the root.
     */
    private static final SparseIntArray sViewsWithIds = null;
    public final LinearLayout rootLayout;
    private long mDirtyFlags = -1;

    private DataDummyBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        super(bindingComponent, view, 3);
        Object[] os = a(bindingComponent, view, 1, sIncludes, sViewsWithIds);
        rootLayout = (LinearLayout) os[0];
        rootLayout.setTag(null);
        b_(view);
        d();
    }

    public static DataDummyBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/data_dummy_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DataDummyBinding(bindingComponent, view);
    }

    private boolean markDirty0(int localFieldId) {
        switch (localFieldId) {
            case 0:
                synchronized (this) {
                    // OR keeps bits from other fields: value 2 then 1 leaves 3.
                    mDirtyFlags |= 1;
                }
                return true;
        }
        return false;
    }

    private boolean markDirty1(int localFieldId) {
        switch (localFieldId) {
            case 0:
                synchronized (this) {
                    mDirtyFlags |= 2;
                }
                return true;
        }
        return false;
    }

    private boolean markDirty2(int localFieldId) {
        switch (localFieldId) {
            case 0:
                synchronized (this) {
                    mDirtyFlags |= 4;
                }
                return true;
        }
        return false;
    }

    @Override
    protected boolean a(int fieldId, int localFieldId) {
        // Example: (1, 0) sets value 2 and returns true, while (1, 5) or (3, 0) change nothing and
        // return false.
        switch (fieldId) {
            case 0:
                return markDirty0(localFieldId);
            case 1:
                return markDirty1(localFieldId);
            case 2:
                return markDirty2(localFieldId);
        }
        return false;
    }

    @Override
    public boolean a(int variableId, Object variable) {
        switch (variableId) {
            case 18:
            case 23:
            case 25:
            case 37:
            case 46:
            case 47:
            case 49:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void c() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public void d() {
        synchronized (this) {
            // 128 lies outside the 1, 2 and 4 bits used by the markDirty methods.
            mDirtyFlags = 128;
        }
        g();
    }

    @Override
    public boolean e() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }
}
