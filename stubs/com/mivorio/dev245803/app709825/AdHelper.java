package com.mivorio.dev245803.app709825;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service: no ad network is reached and no ad is shown. Banners are left to AdLoader,
 * and the interstitial never loads, so the action waiting for it runs at once.
 */
public final class AdHelper {

    private static final InterstitialHelper interstitial = new InterstitialHelper();

    private AdHelper() {
    }

    /** Starts the ad service: there is none to start. */
    public static void init() {
    }

    /** Loads a banner into the screen's ad layout. */
    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        AdLoader.loadAd(activity, adLayout);
    }

    /** Shows an interstitial ad, then runs the action (e.g. a DeferredIntentLaunch); true if an ad is shown. */
    public static boolean showInterstitial(Activity activity, Runnable action) {
        return interstitial.show(activity, action);
    }

    /** A list screen is shown again after it was stopped: there is no ad session to renew. */
    public static void onActivityRestart() {
    }
}
