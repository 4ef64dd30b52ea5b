/*
 * Preference fragment that overrides the inherited a() hook with an empty final body.
 */
package com.mivorio.dev245803.app709825;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {
    }
}
