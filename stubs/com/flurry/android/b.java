package com.flurry.android;

/**
 * Stand-in for the analytics agent's session listener (obfuscated com.flurry.android.b): called when a session starts.
 */
public interface b {
    void a();
}
