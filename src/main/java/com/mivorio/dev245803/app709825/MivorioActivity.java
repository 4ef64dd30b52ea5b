package com.mivorio.dev245803.app709825;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

/**
 * Base of every screen: the layout, the toolbar (the window's action bar) with its title, colours and Up navigation to
 * the parent screen that R.array.activity_000_classes names, and a page view for each screen shown.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout; onCreate calls it before the screen looks up its views. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Class names of the parent screens, the nearest first. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the toolbar offers Up to a parent screen. */
    protected abstract boolean isParentReachable();

    /** A detail screen goes Up by closing, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /** Whether the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The toolbar's colour and the colour of text on it are known; -1 (0xffffffff) means none. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchTextColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The screen layouts keep their app bar and music controls in stubs: they are shown at once.
        for (int stubId : new int[] {R.id.app_bar, R.id.music_controls}) {
            View stub = findViewById(stubId);
            if (stub instanceof ViewStub && ((ViewStub) stub).getLayoutResource() != 0) {
                ((ViewStub) stub).inflate();
            }
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatchColor = 0xffffffff;
        int swatchTextColor = 0xffffffff;
        if (isToolbarEnabled()) {
            TypedArray colors = obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
            swatchColor = colors.getColor(0, 0xffffffff);
            colors.recycle();
            if (swatchColor != 0xffffffff) {
                swatchTextColor = ThemeUtils.getContrastColor(swatchColor);
                if (getHandleCustomWindowColor()) {
                    getWindow().setStatusBarColor(swatchColor);
                }
            }
        }
        onToolbarSwatchReady(swatchColor, swatchTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.trackPageView(getActivityTypeForAnalytics());
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The screens inflate their own menu items and then call this; show says whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (isDetailActivity()) {
                finish();
            } else {
                startActivity(new Intent().setComponent(ParentChecker.findParent(this))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen to go Up to. */
    public static class ParentChecker {

        /** The style names the look of the Up control: "material" is the toolbar's arrow, the only one drawn. */
        public boolean isParentReachable(MivorioActivity activity, String style) {
            return findParent(activity) != null;
        }

        /** The first parent that is a screen of this app other than the activity itself, or null. */
        static ComponentName findParent(MivorioActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, className);
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        activity.getPackageManager().getActivityInfo(parent, 0);
                        return parent;
                    } catch (PackageManager.NameNotFoundException notDeclared) {
                        // not a screen of this app: try the next one
                    }
                }
            }
            return null;
        }
    }
}
