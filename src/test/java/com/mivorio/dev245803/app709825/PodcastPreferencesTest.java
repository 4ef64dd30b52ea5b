/*
 * Checks the play-mode preference end to end. Before any screen opens, the default mode reads as
 * STREAM. The preferences screen's list shows the chosen mode as its summary and saves it where
 * PodcastPreferences.getDefaultPlayMode reads it back. The home button closes the screen.
 */
package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeIsStreamUntilTheUserChoosesAnother() {
        // No screen has run yet, so nothing is stored under DEFAULT_PLAY_MODE and the default
        // comes back.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        // Idling the main looper runs the fragment transaction queued while the activity started,
        // so findFragmentById finds the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        // The stored value is the enum name, "DOWNLOAD". Both the summary and getDefaultPlayMode
        // follow it, so the activity's context sees the same preferences as the application's.
        playMode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // android.R.id.home is the up button in the action bar.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
