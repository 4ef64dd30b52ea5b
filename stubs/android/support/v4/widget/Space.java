package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the support library's Space: a view that takes room and draws nothing (android.widget.Space is
 * final, so it can't stand under this name).
 */
public class Space extends View {

    public Space(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
