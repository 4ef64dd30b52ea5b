/*
 * Checks four custom views by measuring them, drawing them or feeding them events directly,
 * without an activity except for the focus test. Native graphics make drawing real, so the scrim
 * test can read pixels back from a bitmap. The image test gives a 200x100 bitmap, a 2:1 ratio, and
 * checks the measured size under two fit modes.
 */
package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewScalesTheImageToTheAvailableRoom() {
        // Fit 1 with exactly 400 of width keeps 2:1, so the height becomes 200, well under the
        // 1000 allowed.
        AspectRatioImageView fitWidth = imageView("1");
        fitWidth.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(400, fitWidth.getMeasuredWidth());
        assertEquals(200, fitWidth.getMeasuredHeight());

        // Fit 3 within at most 400x150: the height is the limit, so 150 of height means 300 of
        // width at 2:1.
        AspectRatioImageView fitInside = imageView("3");
        fitInside.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(150, MeasureSpec.AT_MOST));
        assertEquals(300, fitInside.getMeasuredWidth());
        assertEquals(150, fitInside.getMeasuredHeight());
    }

    private AspectRatioImageView imageView(String fit) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit).build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        BitmapDrawable image = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Setting the target density to the bitmap's own density keeps the intrinsic size at
        // 200x100 whatever the screen density is.
        image.setTargetDensity(image.getBitmap().getDensity());
        view.setImageDrawable(image);
        return view;
    }

    @Test
    public void scrimInsetsLayoutPaintsTheScrimOverTheInsetsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, attrs);
        // Insets of 10 at the top and 20 at the bottom; the true result shows that the layout took
        // them.
        assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 20)));
        layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // y 5 lies in the top 10-pixel band and y 85 in the bottom band (rows 80 to 99), while y
        // 50 is in the middle and stays unpainted.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        assertEquals(Color.RED, bitmap.getPixel(50, 85));
    }

    @Test
    public void webViewOffersTheScrollThatItCantUseToItsParent() {
        int[] offered = new int[2];
        // The parent accepts every nested scroll and records the last consumed and unconsumed
        // vertical amounts.
        FrameLayout parent = new FrameLayout(context) {
            @Override public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }
            @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                offered[0] = dyConsumed;
                offered[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(context, null);
        parent.addView(webView);
        long time = SystemClock.uptimeMillis();
        // ACTION_DOWN is what starts the nested scroll with the parent.
        webView.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 500, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // Dragging down by 30 at the top of the page: the view can't scroll, so all 30 go to the parent.
        webView.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 50, 530, 0));
        assertEquals(0, offered[0]);
        assertEquals(-30, offered[1]);
        // ACTION_UP ends the nested scroll and detaches the parent.
        webView.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 50, 530, 0));
        assertTrue(!webView.hasNestedScrollingParent());
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeFocusWhenAnotherViewTakesFocus() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        ScrollingTextView title = new ScrollingTextView(activity);
        Button other = new Button(activity);
        layout.addView(title);
        layout.addView(other);
        activity.setContentView(layout);
        // The button has to take focus in touch mode for the check that the title still reports
        // focus to mean anything.
        other.setFocusableInTouchMode(true);
        other.requestFocus();
        assertTrue(other.isFocused());
        assertTrue(title.isFocused());
    }
}
