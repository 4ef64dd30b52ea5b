package android.support.v7.preference;

/**
 * Stand-in for the support library's ListPreference (obfuscated members), handing on to a framework
 * android.preference.ListPreference.
 */
public class ListPreference extends Preference {

    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** The entry shown for the chosen value. */
    public CharSequence f() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
