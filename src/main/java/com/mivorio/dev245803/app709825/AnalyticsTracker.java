package com.mivorio.dev245803.app709825;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides an interface to do tracking
 */
public final class AnalyticsTracker {

    public static void trackPageView(String activityTag) {
        if (a.a()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev245803.app709825");
            if (activityTag != null && !activityTag.equals("")) {
                params.put("activity_type", activityTag);
            }

            a.a("page_view", params);
        }
    }

    public static boolean isSessionActive() {
        return a.a();
    }

    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void trackBannerAdView() {
        if (a.a()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("package_name", "com.mivorio.dev245803.app709825");
            a.a("banner_ad", params);
        }
    }
}
