package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the support library's MultiDex: the platform (API 21 and up) and the JVM load every class themselves,
 * so there is nothing to install.
 */
public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
