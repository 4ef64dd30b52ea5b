package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics agent FlurryAgent (its members keep their obfuscated names). It keeps the session on
 * the device: init starts it and calls the session listener; events and session properties are written to the log
 * under the tag "Analytics". Nothing is sent over the network.
 */
public final class FlurryAgent {

    static final String TAG = "Analytics";

    private static String version;
    private static boolean sessionActive;

    /** The agent's builder: its fields are handed to init in order. */
    public static class Builder {
        public static FlurryAgentListener a;
        public boolean b = true;
        public int c = Log.WARN;
        public long d = 10000L;
        public boolean e = true;
        public boolean f = true;
        public boolean g = true;
        public boolean h = false;
    }

    private FlurryAgent() {
    }

    /** Sets the agent's version before init. */
    public static void a(String agentVersion) {
        version = agentVersion;
    }

    /** Starts the session and tells the listener that it has started. */
    public static void a(FlurryAgentListener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
                         boolean captureExceptions, boolean pulseEnabled, boolean performanceMetrics,
                         boolean includeBackgroundSessions, Context context, String apiKey) {
        sessionActive = true;
        if (logEnabled) {
            Log.println(logLevel, TAG, "session started, agent " + version + ", " + context.getPackageName());
        }
        if (listener != null) {
            listener.a();
        }
    }

    /** Whether a session is active. */
    public static boolean a() {
        return sessionActive;
    }

    /** Ends the session. */
    public static void b() {
        sessionActive = false;
        Log.i(TAG, "session ended");
    }

    /** Records an event with its parameters. */
    public static void a(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    /** Records a session property. */
    public static void a(String key, String value) {
        Log.i(TAG, "property " + key + "=" + value);
    }
}
