package com.mivorio.dev245803.app709825;

import android.app.Activity;

/**
 * Stand-in for the ad service's interstitial ad: no ad network is reached, so no ad is ever loaded or shown; it
 * stays IDLE and InterstitialHelperBase runs the pending action at once.
 */
public class InterstitialHelper extends InterstitialHelperBase {

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean canDisplay(Activity activity) {
        return false;
    }

    @Override
    protected boolean checkDisplay(Activity activity) {
        return false;
    }

    @Override
    protected int getState() {
        return DisplayState.IDLE;
    }
}
