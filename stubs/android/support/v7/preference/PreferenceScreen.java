package android.support.v7.preference;

/**
 * Stand-in for the support library's PreferenceScreen (obfuscated members), handing on to a framework
 * android.preference.PreferenceScreen.
 */
public class PreferenceScreen extends Preference {

    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        super(screen);
        this.screen = screen;
    }

    /** Called on a screen that is being replaced: it lets go of the preferences' change listeners. */
    public void l() {
        screen.removeAll();
    }

    /** Finds a preference on this screen by its key. */
    public Preference b(String key) {
        return of(screen.findPreference(key));
    }
}
