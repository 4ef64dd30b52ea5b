/*
 * Image view that sizes itself from its drawable's aspect ratio. The constructor reads XML
 * attributes once to choose whether width, height or both drive sizing. They can also name an
 * ancestor whose size, scaled by a ratio, caps the space the image may use. onMeasure takes the
 * padded content space from the measure specs and shrinks it to that cap if one applies. It then
 * scales the drawable's intrinsic size into that space and hands exact specs to ImageView's own
 * measuring.
 */
package com.mivorio.dev245803.app709825;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

@SuppressWarnings("ConstantConditions")
public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 0x1 of the first attribute turns on width-driven sizing and bit 0x2 height-driven;
        // value 3 sets both, which fits the image inside both dimensions.
        useWidthRatio = (a.getInt(0, 0) & 0x1) == 0x1;
        useHeightRatio = (a.getInt(0, 0) & 0x2) == 0x2;

        // With no ancestor id, the ancestor cap in onMeasure is skipped.
        parentViewId = a.getResourceId(1, View.NO_ID);

        // Both ratios default to 1; if both stay at 1 the ancestor cap is skipped even when an id
        // is set.
        widthRatio = a.getFloat(2, 1F);
        heightRatio = a.getFloat(3, 1F);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);


        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Content space after padding; the ancestor cap below may shrink it.
        double availableWidthF = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availableHeightF = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Walks up the view tree to the first ancestor with the configured id and caps the
        // available space at that ancestor's size times the ratios.
        if (parentViewId != View.NO_ID && (widthRatio != 1D || heightRatio != 1D)) {
            ViewParent parent = getParent();

            // the topmost parent is not a View, so stop there
            while (parent instanceof View) {
                View parentView = (View) parent;
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // A positive lp.width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's measured width is used instead. Example:
                        // width 400, ratio 0.5, padding 20 gives 180, which is used only if it is
                        // positive and smaller than the available width.
                        double maxWidth = (lp.width > 0 ? lp.width * widthRatio - paddingWidth : parentView.getMeasuredWidth() * widthRatio - paddingWidth);
                        maxWidth = (maxWidth > 0D && availableWidthF > maxWidth ? maxWidth : availableWidthF);
                        double maxHeight = (lp.height > 0 ? lp.height * heightRatio - paddingHeight : parentView.getMeasuredHeight() * heightRatio - paddingHeight);
                        maxHeight = (maxHeight > 0D && availableHeightF > maxHeight ? maxHeight : availableHeightF);
                        availableWidthF = maxWidth;
                        availableHeightF = maxHeight;
                    }
                    // Stops at the first match even when it has no layout params, leaving the
                    // space unchanged.
                    break;
                }
                parent = parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double intrinsicWidthF = drawable.getIntrinsicWidth();
                double intrinsicHeightF = drawable.getIntrinsicHeight();

                if (intrinsicWidthF > 0 && intrinsicHeightF > 0) {
                    double horizontalMultiplier = Math.abs(availableWidthF / intrinsicWidthF);
                    double verticalMultiplier = Math.abs(availableHeightF / intrinsicHeightF);
                    // The smaller multiplier fits the image inside both limits. Example: 300x200
                    // available with a 100x50 drawable gives 3 and 4, so the result is 300x150.
                    double multiplier = Math.min(horizontalMultiplier, verticalMultiplier);

                    intrinsicWidthF *= multiplier;
                    intrinsicHeightF *= multiplier;

                    // Adding 0.5 rounds to the nearest pixel, and padding is added back because
                    // the specs cover the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidthF + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (intrinsicHeightF + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (useWidthRatio) {
                double intrinsicWidthF = drawable.getIntrinsicWidth();
                if (intrinsicWidthF > 0) {
                    double intrinsicHeightF = drawable.getIntrinsicHeight();
                    // Example: 200 available width with a 100x50 drawable gives multiplier 2, so
                    // the height is 100.
                    double multiplier = availableWidthF / intrinsicWidthF;

                    intrinsicHeightF *= multiplier;

                    // The width spec passes through unchanged, so only the height is forced.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (intrinsicHeightF + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (useHeightRatio) {
                double intrinsicHeightF = drawable.getIntrinsicHeight();
                if (intrinsicHeightF > 0) {
                    double intrinsicWidthF = drawable.getIntrinsicWidth();
                    double multiplier = availableHeightF / intrinsicHeightF;

                    intrinsicWidthF *= multiplier;

                    // Mirror of the width case: the height spec is kept and the width follows the
                    // drawable's ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidthF + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached with no drawable, no ratio flag, or a drawable whose intrinsic size in the
        // driving dimension is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
