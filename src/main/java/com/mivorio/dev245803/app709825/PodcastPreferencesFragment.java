/*
 * Preference screen that keeps the default-play-mode list entry in step with the stored
 * preferences. It registers as a change listener only between onResume and onPause. On each change
 * it passes the list value of a changed ListPreference back to that preference.
 */
package com.mivorio.dev245803.app709825;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    /**
     * Throws unless a_4 is already set. Builds a screen from a_4.a(d_3, a_4.c). When that screen
     * differs from a_4.c, it calls l() on the old one and stores the new one. If the screen
     * changed and is non-null, it sets b and queues message 1 on e, only when c_3 is true and no
     * message 1 is pending. Last, it keeps the "DEFAULT_PLAY_MODE" entry.
     */
    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen preferenceScreen = this.a_4.a(d_3, this.a_4.c);
            android.support.v7.preference.PreferenceManager preferenceManager = this.a_4;
            boolean screenChanged = false;
            if (preferenceScreen != preferenceManager.c) {
                if (preferenceManager.c != null) {
                    preferenceManager.c.l();
                }

                preferenceManager.c = preferenceScreen;
                screenChanged = true;
            }

            if (screenChanged && preferenceScreen != null) {
                this.b = true;
                if (this.c_3 && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }

            playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on a() having set playModePreference already. Without that, the field is null and
        // this line throws.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String pref) {
        // Preferences that are not ListPreference, or keys with no preference, are ignored.
        Preference preference = a(pref);

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            preference.a(listPreference.f());
        }
    }
}
