package com.mivorio.dev245803.app709825;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad loader: no ad network is reached, so no banner or interstitial is loaded or shown and
 * the ad layouts stay empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Loads a banner into the screen's ad layout: there is none to load. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Stops the screen's ads: none run. */
    public static void stopAds(Activity activity) {
    }

    /** An interstitial was shown or skipped and its pending action has run: nothing is queued after it. */
    public static void onInterstitialHandled() {
    }
}
