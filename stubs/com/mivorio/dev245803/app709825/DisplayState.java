package com.mivorio.dev245803.app709825;

/**
 * Stand-in for the ad service's interstitial display states: none loaded, loaded, on screen, closed. No ad network
 * is reached, so no ad leaves IDLE.
 */
public final class DisplayState {

    public static final int IDLE = 0;
    public static final int LOADED = 1;
    public static final int SHOWING = 2;
    public static final int DISMISSED = 3;

    private DisplayState() {
    }
}
