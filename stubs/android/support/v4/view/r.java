package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the support library's ViewCompat under its obfuscated name (r).
 */
public class r {

    /** Redraws the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
