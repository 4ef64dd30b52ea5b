package com.mivorio.dev245803.app709825;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen's intent later: the action that an interstitial ad runs once it has been shown or skipped.
 */
public class DeferredIntentLaunch implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public DeferredIntentLaunch(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
