package android.support.v4.view;

/**
 * Stand-in for the support library's NestedScrollingChild: a view that offers its scrolling to a nested-scrolling
 * parent. The framework View has the same members (API 21).
 */
public interface NestedScrollingChild {

    boolean isNestedScrollingEnabled();

    void setNestedScrollingEnabled(boolean enabled);

    boolean startNestedScroll(int axes);

    void stopNestedScroll();

    boolean hasNestedScrollingParent();

    boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow);

    boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow);

    boolean dispatchNestedPreFling(float velocityX, float velocityY);

    boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed);
}
