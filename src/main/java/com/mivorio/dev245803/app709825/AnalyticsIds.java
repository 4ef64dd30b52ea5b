package com.mivorio.dev245803.app709825;

import android.content.Context;

/**
 * The name under which analytics and shares know a screen: the screen's title string in the app's resources
 * (R.string.<SimpleClassName>_activity_title).
 */
public final class AnalyticsIds {

    private AnalyticsIds() {
    }

    /** The title resource of the screen that context is. */
    public static int getId(Context context) {
        return getId(context, context.getClass().getName());
    }

    /** The title resource of the screen class, or 0 when it has none. */
    public static int getId(Context context, String className) {
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        return context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
    }

    /** The title, or an empty string for id 0. */
    public static String getName(Context context, int id) {
        return id == 0 ? "" : context.getString(id);
    }
}
