package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivorio.dev245803.app709825.R;

/**
 * Stand-in for the support library's PreferenceManager (its other members keep their obfuscated names). The settings
 * are the framework's default shared preferences; the screen is the app's preference XML
 * (R.xml.podcast_preferences), inflated by the framework PreferenceFragment that owns this manager.
 */
public class PreferenceManager {

    /** The screen that is shown. */
    public PreferenceScreen c;

    private final PreferenceFragmentCompat fragment;

    PreferenceManager(PreferenceFragmentCompat fragment) {
        this.fragment = fragment;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Inflates the app's preference screen, adding its preferences to the current one. */
    public PreferenceScreen a(Context context, PreferenceScreen current) {
        fragment.addPreferencesFromResource(R.xml.podcast_preferences);
        android.preference.PreferenceScreen screen = fragment.getPreferenceScreen();
        return current != null && current.screen == screen ? current : new PreferenceScreen(screen);
    }
}
