/*
 * Holds typed references to the audio_main layout's views, with the same fields and indexes as
 * AudioEpisodeMainBinding. bind accepts a view only if its tag equals layout/audio_main_0, and the
 * constructor casts indexes 0 to 9 of the array returned by the superclass's a into fields: the
 * drawer and coordinator layouts at 0 and 1, then the static block's ids. Both a overrides return
 * false, rejecting every variable and field change. d sets mDirtyFlags to 1 and calls g; c resets
 * it to 0, then calls b on each stub's b that is non-null; e is true while it is non-zero.
 */
package com.mivorio.dev245803.app709825.databinding;

import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.Space;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivorio.dev245803.app709825.R;

public final class AudioMainBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final ViewStubProxy appBarStub;
    public final ImageView backgroundImage;
    public final FrameLayout bannerAdStaticContainer;
    public final View bannerDivider;
    public final View bannerScrim;
    public final Space bannerScrimStart;
    public final LinearLayout contentAdLayout;
    public final DrawerLayout drawerLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final ViewStubProxy musicControlsStub;
    /**
     * The int literal -1 widens to a long with all bits set; the constructor's call to d replaces
     * it with 1.
     */
    private long mDirtyFlags = -1;

    static {

        sViewsWithIds.put(R.id.background_image, 2);
        sViewsWithIds.put(R.id.app_bar, 3);
        sViewsWithIds.put(R.id.music_controls, 4);
        sViewsWithIds.put(R.id.bannerScrimStart, 5);
        sViewsWithIds.put(R.id.bannerScrim, 6);
        sViewsWithIds.put(R.id.bannerDivider, 7);
        sViewsWithIds.put(R.id.bannerAdStaticContainer, 8);
        sViewsWithIds.put(R.id.contentAdLayout, 9);
    }

    private AudioMainBinding(android.databinding.DataBindingComponent bindingComponent, View view) {
        super(bindingComponent, view, 0);
        Object[] os = a(bindingComponent, view, 10, sIncludes, sViewsWithIds);
        appBarStub = new ViewStubProxy((ViewStub) os[3]);
        appBarStub.e_3 = this;
        backgroundImage = (ImageView) os[2];
        bannerAdStaticContainer = (FrameLayout) os[8];
        bannerDivider = (View) os[7];
        bannerScrim = (View) os[6];
        bannerScrimStart = (Space) os[5];
        contentAdLayout = (LinearLayout) os[9];
        drawerLayout = (DrawerLayout) os[0];
        drawerLayout.setTag(null);
        coordinatorLayout = (CoordinatorLayout) os[1];
        coordinatorLayout.setTag(null);
        musicControlsStub = new ViewStubProxy((ViewStub) os[4]);
        musicControlsStub.e_3 = this;
        b_(view);
        d();
    }

    public static AudioMainBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // A null tag fails this check and throws, since equals is called on the constant.
        if (!"layout/audio_main_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AudioMainBinding(bindingComponent, view);
    }

    @Override
    public boolean a(int fieldId, Object var) {
        return false;
    }

    @Override
    protected boolean a(int localFieldId, int fieldId) {
        return false;
    }

    @Override
    protected void c() {
        // Only the reset is locked; the stub calls follow outside it.
        synchronized (this) {
            mDirtyFlags = 0;
        }

        if (appBarStub.b != null) {
            appBarStub.b.b();
        }

        if (musicControlsStub.b != null) {
            musicControlsStub.b.b();
        }
    }

    @Override
    public void d() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        g();
    }

    @Override
    public boolean e() {
        // Both -1 and 1 count as dirty; only the reset to 0 in c makes this false.
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }
}
