package com.mivorio.dev245803.app709825;

/**
 * The attribute arrays that the scrim-inset layouts read.
 */
public final class StyleableResources {

    public static final class styleable {
        /** [0] the scrim drawn over the system-window insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
