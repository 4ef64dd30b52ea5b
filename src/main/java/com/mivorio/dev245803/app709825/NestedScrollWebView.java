/*
 * A WebView that acts as a nested-scrolling child: the NestedScrollingChild calls go to a
 * NestedScrollingChildHelper, and onTouchEvent reports each vertical drag to the parent before and
 * after the page's own scroll. A down event resets the gathered offset and starts a vertical
 * nested scroll. Each move offers the delta to the parent first, works out how much the page can
 * take, passes the rest back, and hands the WebView a copy of the event shifted by the offsets
 * gathered so far. Up, cancel and pointer changes end the nested scroll.
 */
package com.mivorio.dev245803.app709825;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Both arrays are reused on every move and are filled by the helper's dispatch calls; which
     * array receives what depends on its argument position at each call below.
     */
    private final int[] consumed = new int[2];
    private final int[] offsetInWindow = new int[2];
    /**
     * Touch y from the previous event, corrected for the view's own movement in the window, so the
     * next delta reflects only the finger.
     */
    private int lastY;
    private NestedScrollingChildHelper childHelper;
    /**
     * Sum of vertical offsets added to the tracked event copies since the last ACTION_DOWN.
     */
    private int totalScrollOffset;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int
            defStyle) {
        super(context, attrs, defStyle);
        setUp();
    }

    /**
     * Both constructors call this; the helper must exist before setNestedScrollingEnabled runs,
     * because that method delegates to childHelper.
     */
    private void setUp() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

	@Override
	public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
        // Type 0 is the touch type; stopNestedScroll and hasNestedScrollingParent pass the same
        // type.
        return childHelper.startNestedScroll(axes, 0);
	}

	@Override
	public void stopNestedScroll() {
        childHelper.stopNestedScroll(0);
	}

	@Override
	public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(0);
	}

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
                                        int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
                                           int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY,
                                       boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) totalScrollOffset = 0;
        final int y = (int) event.getY();
        // The copy is shifted by the offset gathered so far, so the WebView sees coordinates as
        // though the view had not moved under the finger.
        trackedEvent.offsetLocation(0, totalScrollOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaY = lastY - y;
                // The third argument receives the distance the parent consumed, so
                // offsetInWindow[1] holds that distance and is taken off deltaY; consumed receives
                // the view's window shift.
                if (dispatchNestedPreScroll(0, deltaY, offsetInWindow, consumed)) {
                    deltaY -= offsetInWindow[1];
                    trackedEvent.offsetLocation(0, consumed[1]);
                    totalScrollOffset += consumed[1];
                }
                int oldY = getScrollY();
                lastY = y - consumed[1];
                // The page cannot scroll above 0: with scrollY 10 and deltaY -30, newScrollY is 0,
                // dyConsumed is -10 and dyUnconsumed -20 goes to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, consumed)) {
                    // Here consumed is the window-offset argument, so the view's own shift is
                    // taken out of lastY.
                    lastY -= consumed[1];

                    trackedEvent.offsetLocation(0, consumed[1]);
                    totalScrollOffset += consumed[1];
                }
                returnValue = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
        }
        return returnValue;
    }

}
