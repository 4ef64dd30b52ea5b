package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceFragment;

/**
 * Stand-in for the support library's PreferenceFragmentCompat (obfuscated members and fields): a framework
 * android.app.Fragment (android.preference.PreferenceFragment) that shows a real preference screen. Subclasses
 * build the screen in a(), which onCreate calls once the preference manager exists.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    private static final int MSG_BIND_PREFERENCES = 1;

    /** The preference manager. */
    protected PreferenceManager a_4;
    /** Whether a screen has been set. */
    protected boolean b;
    /** Whether the list view is ready for the screen. */
    protected boolean c_3;
    /** The context the screen is inflated in. */
    protected Context d_3;
    /** Message 1 shows the manager's screen in the list. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == MSG_BIND_PREFERENCES && a_4.c != null) {
                setPreferenceScreen(a_4.c.screen);
            }
        }
    };

    /** Builds the preference screen. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager(this);
        a();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        c_3 = true;
        if (b && !e.hasMessages(MSG_BIND_PREFERENCES)) {
            e.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
        }
    }

    @Override
    public void onDestroyView() {
        c_3 = false;
        e.removeMessages(MSG_BIND_PREFERENCES);
        super.onDestroyView();
    }

    /** Finds a preference of the shown screen by its key. */
    public Preference a(String key) {
        return Preference.of(findPreference(key));
    }
}
