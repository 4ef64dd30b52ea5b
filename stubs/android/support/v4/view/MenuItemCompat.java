package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat. The callers show and hide the refresh progress: the menu item's
 * action view (e.g. an indeterminate ProgressBar given in the menu resource) is expanded and collapsed through the
 * framework MenuItem.
 */
public class MenuItemCompat {

    /** Hides the item's action view again. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    /** Shows the item's action view in place of its icon. */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
