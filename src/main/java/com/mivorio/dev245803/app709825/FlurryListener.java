package com.mivorio.dev245803.app709825;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class FlurryListener implements com.flurry.android.b {

    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev245803.app709825");
        Map<String, String> params = new HashMap<>();
        params.put("package_name", "com.mivorio.dev245803.app709825");
        a.a("app_launch", params);
    }
};
