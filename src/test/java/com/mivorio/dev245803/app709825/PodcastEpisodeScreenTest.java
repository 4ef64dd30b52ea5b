package com.mivorio.dev245803.app709825;

import static com.mivorio.dev245803.app709825.PodcastScreens.PODCASTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the podcasts' episode screens, opened from their lists as a user opens them, for every podcast. */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeScreenTest {

    private PodcastScreens screens;

    @Before
    public void setUp() throws Exception {
        screens = new PodcastScreens();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void anEpisodeOpenedFromItsListShowsItsDetails() {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            Activity episode = screens.openEpisode(podcast, 1).get();
            assertEquals(podcast.episodeScreen, episode.getClass());
            assertEquals("episode 2", text(episode, R.id.title_text));
            assertEquals("2 of 2", text(episode, R.id.track_text));
            assertTrue(text(episode, R.id.date_text).length() > 0);
            assertTrue(text(episode, R.id.description_text).length() > 0);
            assertEquals("0:02", text(episode, R.id.time_total));
            assertEquals(2000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());
        }
    }

    @Test
    public void playStreamsTheEpisodeAndPausePausesIt() {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            Activity episode = screens.openEpisode(podcast, 0).get();
            episode.findViewById(R.id.play).performClick();
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            assertTrue(screens.audioService.isStreaming());
            assertEquals(podcast.episodeUri(0), screens.audioService.getCurrentItem().uri);
            assertTrue(shown(episode, R.id.pause) && !shown(episode, R.id.play));

            episode.findViewById(R.id.pause).performClick();
            screens.settle();
            assertTrue(screens.audioService.isPaused());
            assertTrue(shown(episode, R.id.play) && !shown(episode, R.id.pause));
        }
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeFirstAndPlaysTheFile() {
        PreferenceManager.getDefaultSharedPreferences(screens.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            Activity episode = screens.openEpisode(podcast, 1).get();
            episode.findViewById(R.id.play).performClick();
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            assertTrue(screens.cacheService.isCached(podcast.episodeUri(1)));
            assertTrue(screens.audioService.isPlayingFromCache());
            assertFalse(screens.audioService.isStreaming());
        }
    }
}
