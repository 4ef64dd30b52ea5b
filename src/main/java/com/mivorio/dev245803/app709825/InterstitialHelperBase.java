/*
 * Ties an interstitial display to an action that runs after it. show stores the action and runs it
 * at once when nothing will be displayed. Otherwise the action waits for completeDisplay or
 * dismissDisplay. Subclasses report state through getState and decide on display in checkDisplay.
 * A shared static receiver stores the current item from a paused playback broadcast while a
 * capture is pending.
 */
package com.mivorio.dev245803.app709825;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;

    private Runnable pendingAction;
    static boolean active;
    boolean adsEnabled = true;

    static AudioItem currentItem;
    /**
     * When true, the next paused broadcast stores its item in currentItem and clears this flag.
     */
    static boolean pendingItemCapture;
    private static AudioServiceReceiver stateReceiver;

    /**
     * Registers at most one receiver, because stateReceiver is static; repeat calls do nothing
     * until it is unregistered.
     */
    static void registerStateReceiver(Context context) {
        if(stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }
    static void unregisterStateReceiver(Context context) {
        if(stateReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver not registered
                // with that context. The exception is logged and the field is still cleared, so a
                // later register works.
                context.unregisterReceiver(stateReceiver);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if(pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so a later completeDisplay or dismissDisplay cannot run the
            // same action again.
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        // In the idle state the action runs now and checkDisplay is never called.
        if(getState()== DisplayState.IDLE) {
            runPendingAction();
            AdLoader.onInterstitialHandled();
            return false;
        }
        boolean willShow = checkDisplay(activity);
        // If checkDisplay declines, or the state is LOADED afterwards, the action runs now;
        // otherwise it waits for a display callback.
        if(!willShow || getState() == DisplayState.LOADED) {
            runPendingAction();
            AdLoader.onInterstitialHandled();
        }
        return willShow;
    }

    protected abstract boolean isLoaded();
    protected abstract boolean canDisplay(Activity activity);
    protected abstract boolean checkDisplay(Activity activity);
    protected abstract int getState();


    protected void onShown(Activity activity) {
        // Does nothing by default; subclasses may override
    }

    protected final void completeDisplay() {
        // The action runs only in SHOWING or DISMISSED, but AdLoader is told in every state.
        if(getState() == DisplayState.SHOWING || getState() == DisplayState.DISMISSED) {
            runPendingAction();
        }
        AdLoader.onInterstitialHandled();
    }
    protected final void dismissDisplay() {
        if(getState() == DisplayState.DISMISSED) {
            runPendingAction();
        }
        AdLoader.onInterstitialHandled();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && "com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateString = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
                // valueOf throws for a null or unknown state name; only Paused is acted on.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    case Paused:
                        if(pendingItemCapture) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");
                            pendingItemCapture = false;
                        }
                        break;
                }
            }
        }
    }
}
