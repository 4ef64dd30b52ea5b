package com.mivorio.dev245803.app709825;

/**
 * Stand-in for the app's ad service: no ad network is reached and no ad is shown.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Starts the ad service: there is none to start. */
    public static void init() {
    }
}
