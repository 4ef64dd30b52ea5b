package com.mivorio.dev245803.app709825;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours from the app's themes: a style that a theme attribute names, and its text colour.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The style that the theme attribute refers to, or 0 when the theme doesn't set it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme made of the style. */
    public static Resources.Theme resolveStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    /** The theme's primary text colour: the colour of text and icons on the toolbar. */
    public static int resolveColor(Resources.Theme theme) {
        TypedArray colors = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = colors.getColor(0, Color.BLACK);
        colors.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
