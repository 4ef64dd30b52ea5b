/*
 * TextView that acts as permanently focused so its marquee keeps running, and passes only focus
 * gains to the superclass.
 */
package com.mivorio.dev245803.app709825;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Always report focus so the marquee keeps scrolling
	public boolean isFocused() {
		return true;
	}

	/**
	 * Focus losses are dropped, so the superclass never reacts to losing view focus.
	 */
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	/**
	 * Losing window focus is likewise never passed on, so the superclass keeps the state it had
	 * while the window was focused.
	 */
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
