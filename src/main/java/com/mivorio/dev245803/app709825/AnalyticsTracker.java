/*
 * Builds event parameter maps for FlurryAgent. isSessionActive returns the no-argument
 * FlurryAgent.a, and the other methods act only when it is true: endSession calls FlurryAgent.b,
 * and each track method passes an event name and a map holding package_name to the two-argument
 * FlurryAgent.a.
 */
package com.mivorio.dev245803.app709825;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides an interface to do tracking
 */
public final class AnalyticsTracker {

    public static void trackPageView(String activityTag) {
        if (FlurryAgent.a()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev245803.app709825");
            // A null or empty tag leaves activity_type out.
            if (activityTag != null && !activityTag.equals("")) {
                params.put("activity_type", activityTag);
            }

            FlurryAgent.a("page_view", params);
        }
    }

    public static boolean isSessionActive() {
        return FlurryAgent.a();
    }

    public static void endSession() {
        if (FlurryAgent.a()) {
            FlurryAgent.b();
        }
    }

    public static void trackBannerAdView() {
        if (FlurryAgent.a()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev245803.app709825");
            FlurryAgent.a("banner_ad", params);
        }
    }
}
