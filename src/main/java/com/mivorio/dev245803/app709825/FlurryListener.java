/*
 * Its listener callback passes the app's package name to the analytics library under
 * "package_name".
 */
package com.mivorio.dev245803.app709825;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

final class FlurryListener implements com.flurry.android.FlurryAgentListener {

    @Override
    public final void a() {
        FlurryAgent.a("package_name", "com.mivorio.dev245803.app709825");
        // The same name is sent again inside a parameter map under "app_launch".
        Map<String, String> params = new HashMap<>();
        params.put("package_name", "com.mivorio.dev245803.app709825");
        FlurryAgent.a("app_launch", params);
    }
};
