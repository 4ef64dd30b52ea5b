package com.flurry.android;

/**
 * Stand-in for the analytics agent's session listener (its member keeps its obfuscated name): called when a session
 * starts.
 */
public interface FlurryAgentListener {
    void a();
}
