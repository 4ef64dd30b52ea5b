package android.support.v7.preference;

/**
 * Stand-in for the support library's Preference (obfuscated members), handing on to a framework
 * android.preference.Preference of the shown screen.
 */
public class Preference {

    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    /** Sets the summary. */
    public void a(CharSequence summary) {
        preference.setSummary(summary);
    }

    /** The stand-in for a framework preference, a ListPreference for a list, or null. */
    static Preference of(android.preference.Preference preference) {
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        return preference == null ? null : new Preference(preference);
    }
}
