/*
 * Draws a scrim drawable over the system-window insets around a FrameLayout's children.
 * fitSystemWindows stores the inset rectangle and turns drawing on when a drawable was given. draw
 * then paints the drawable in four edge bands on top of the children. The drawable is registered
 * as a callback only while the view is attached to a window.
 */
package com.mivorio.dev245803.app709825;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

  private Rect insets;
  private Drawable scrimDrawable;
  private InsetsCallback insetsCallback;

  private Rect scrimRect = new Rect();

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    // Takes the drawable from index 0 of the styleable. Drawing is left off until fitSystemWindows
    // supplies insets.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableResources.styleable.ScrimInsetsFrameLayout, defStyle, 0);

    if (typedArray != null) {
      this.scrimDrawable = typedArray.getDrawable(0);
      typedArray.recycle();
      setWillNotDraw(true);
    }
  }

  /**
   * Example bands for a 1080x1920 view with insets top 63, bottom 126 and no sides: top
   * (0,0,1080,63), bottom (0,1794,1080,1920). The side bands span only between the top and bottom
   * bands, so the corners are not painted twice, and here they are empty.
   */
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();

    if ((this.insets != null) && (this.scrimDrawable != null)) {
      int saveCount = canvas.save();
      // Offsetting by the scroll position keeps the bands on the visible edges while content
      // scrolls. restoreToCount undoes the offset.
      canvas.translate(getScrollX(), getScrollY());

      this.scrimRect.set(0, 0, width, this.insets.top);
      this.scrimDrawable.setBounds(this.scrimRect);
      this.scrimDrawable.draw(canvas);

      this.scrimRect.set(0, height - this.insets.bottom, width, height);
      this.scrimDrawable.setBounds(this.scrimRect);
      this.scrimDrawable.draw(canvas);

      this.scrimRect.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
      this.scrimDrawable.setBounds(this.scrimRect);
      this.scrimDrawable.draw(canvas);

      this.scrimRect.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
      this.scrimDrawable.setBounds(this.scrimRect);
      this.scrimDrawable.draw(canvas);

      canvas.restoreToCount(saveCount);
    }
  }

  /**
   * Copies the rect so later changes to the passed object do not alter the stored insets.
   * Returning true tells the framework the insets were consumed here.
   */
  protected boolean fitSystemWindows(Rect rect) {
    this.insets = new Rect(rect);
    setWillNotDraw(this.scrimDrawable == null);
    postInvalidateOnAnimation();
    return true;
  }

  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Lets the drawable invalidate this view while attached. The reference is cleared again on
    // detach.
    if (this.scrimDrawable != null) {
      this.scrimDrawable.setCallback(this);
    }
  }

  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (this.scrimDrawable != null) {
      this.scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public static abstract interface InsetsCallback {
  }
}
