package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Stand-in for the support library's NestedScrollingChildHelper. It talks to the nested-scrolling parent straight
 * through the framework ViewParent calls (API 21), never through the view's own nested-scroll methods, which hand
 * on to this helper. Only the touch type (0) is used by the callers, so the type is not told apart.
 */
public class NestedScrollingChildHelper {

    private final View view;
    private ViewParent nestedScrollingParent;
    private boolean nestedScrollingEnabled;
    private final int[] locationInWindow = new int[2];

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        if (nestedScrollingEnabled) {
            stopNestedScroll(0);
        }
        nestedScrollingEnabled = enabled;
    }

    public boolean hasNestedScrollingParent(int type) {
        return nestedScrollingParent != null;
    }

    /** Finds the nearest ancestor that accepts a nested scroll along the axes. */
    public boolean startNestedScroll(int axes, int type) {
        if (hasNestedScrollingParent(type)) {
            return true;
        }
        if (nestedScrollingEnabled) {
            View child = view;
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
                if (parent.onStartNestedScroll(child, view, axes)) {
                    nestedScrollingParent = parent;
                    parent.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (parent instanceof View) {
                    child = (View) parent;
                }
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (nestedScrollingParent != null) {
            nestedScrollingParent.onStopNestedScroll(view);
            nestedScrollingParent = null;
        }
    }

    /** Offers the scroll that the view did not use to the parent; offsetInWindow gets how far the view moved. */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (!nestedScrollingEnabled || nestedScrollingParent == null) {
            return false;
        }
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
            clear(offsetInWindow);
            return false;
        }
        startOffset(offsetInWindow);
        nestedScrollingParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        endOffset(offsetInWindow);
        return true;
    }

    /** Lets the parent scroll first; consumed gets what the parent used. */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!nestedScrollingEnabled || nestedScrollingParent == null) {
            return false;
        }
        if (dx == 0 && dy == 0) {
            clear(offsetInWindow);
            return false;
        }
        startOffset(offsetInWindow);
        consumed[0] = 0;
        consumed[1] = 0;
        nestedScrollingParent.onNestedPreScroll(view, dx, dy, consumed);
        endOffset(offsetInWindow);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingEnabled && nestedScrollingParent != null
                && nestedScrollingParent.onNestedPreFling(view, velocityX, velocityY);
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingEnabled && nestedScrollingParent != null
                && nestedScrollingParent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    private void startOffset(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(locationInWindow);
            offsetInWindow[0] = locationInWindow[0];
            offsetInWindow[1] = locationInWindow[1];
        }
    }

    private void endOffset(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(locationInWindow);
            offsetInWindow[0] = locationInWindow[0] - offsetInWindow[0];
            offsetInWindow[1] = locationInWindow[1] - offsetInWindow[1];
        }
    }

    private static void clear(int[] offsetInWindow) {
        if (offsetInWindow != null) {
            offsetInWindow[0] = 0;
            offsetInWindow[1] = 0;
        }
    }
}
