/*
 * Drives each podcast's episode screen through the PodcastScreens helper, opened from its list the
 * way a user opens it. The tests cover the details shown, playback, downloads, menus, seeking and
 * colours. Every test loops over PODCASTS, and most build a fresh PodcastScreens per podcast, so
 * the audio and cache service state of one podcast does not carry into the next. The helper
 * exposes those services, waits with waitFor and settle, and runs playback on with play. Tests in
 * download mode set the default play mode once, before the loop.
 */
package com.mivorio.dev245803.app709825;

import static com.mivorio.dev245803.app709825.PodcastScreens.PODCASTS;
import static com.mivorio.dev245803.app709825.PodcastScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The jobs of the podcasts' episode screens, opened from their lists as a user opens them, for every podcast. */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeScreenTest {

    /**
     * Holds the helper for the podcast under test and is reassigned at the top of each loop pass
     * in most tests.
     */
    private PodcastScreens screens;

    /**
     * The view is cast to TextView, so an id that names another kind of view fails with a
     * ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void anEpisodeOpenedFromItsListShowsItsDetails() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity list = screens.openList(podcast).get();
            // Index 1 is the second episode of a two-episode feed, so the screen should read
            // "episode 2" and the one-based "2 of 2".
            ActivityController<? extends Activity> screen = screens.openEpisode(list, 1);
            Activity episode = screen.get();
            assertEquals(podcast.episodeScreen, episode.getClass());
            assertEquals("episode 2", text(episode, R.id.title_text));
            assertEquals("2 of 2", text(episode, R.id.track_text));
            assertTrue(text(episode, R.id.date_text).length() > 0);
            assertTrue(text(episode, R.id.description_text).length() > 0);
            assertEquals("Podcast host stand-in", text(episode, R.id.artist_text));
            assertTrue(shown(episode, R.id.artist_heading) && shown(episode, R.id.artist_text));
            // A total of 0:02 goes with a seek bar maximum of 2000, so the bar counts
            // milliseconds: 2000 ms is 2 s.
            assertEquals("0:02", text(episode, R.id.time_total));
            assertEquals(2000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());

            // Opened again from the list while it is on top (CLEAR_TOP): the same screen shows the other episode.
            rows(list).get(0).performClick();
            // The manifest must declare the episode screen singleTop. newIntent hands the intent
            // to the existing instance, which must then update itself to the first episode instead
            // of a new screen opening.
            Intent again = shadowOf(list).getNextStartedActivity();
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, screens.app.getPackageManager()
                    .getActivityInfo(again.getComponent(), 0).launchMode);
            screen.newIntent(again);
            assertEquals("episode 1", text(episode, R.id.title_text));
            assertEquals("1 of 2", text(episode, R.id.track_text));
        }
    }

    @Test
    public void anEpisodeStoppedBeforeItsServicesConnectUnbindsThem() throws Exception {
        screens = new PodcastScreens();
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            // The bound connections are counted before each podcast and must be back to that count
            // after create, start and stop. Any binding made while starting must therefore be
            // undone by the stop, even before the services connect.
            int bound = shadowOf(screens.app).getBoundServiceConnections().size();
            Intent intent = new Intent(screens.app, podcast.episodeScreen).putExtra("TRACK_INDEX", 0);
            // TRACK_INDEX 0 is given directly, so this screen is opened without its list.
            Robolectric.buildActivity(podcast.episodeScreen, intent).create().start().stop();
            assertEquals(bound, shadowOf(screens.app).getBoundServiceConnections().size());
        }
    }

    @Test
    public void playStreamsTheEpisodeAndPausePausesIt() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity episode = screens.openEpisode(podcast, 0).get();
            episode.findViewById(R.id.play).performClick();
            // Playback begins asynchronously after the click, so the state is polled with waitFor
            // instead of being asserted at once.
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            assertTrue(screens.audioService.isStreaming());
            assertEquals(podcast.episodeUri(0), screens.audioService.getCurrentItem().uri);
            // The play and pause buttons swap, so only one of them is visible at a time.
            assertTrue(shown(episode, R.id.pause) && !shown(episode, R.id.play));

            // Lets playback run for a while before the pause, so the pause acts on a player that
            // has already started.
            screens.play(500);
            episode.findViewById(R.id.pause).performClick();
            screens.settle();
            assertTrue(screens.audioService.isPaused());
            assertTrue(shown(episode, R.id.play) && !shown(episode, R.id.pause));
            // the label that blinks while it plays stands still and shows
            assertTrue(shown(episode, R.id.time_current) && shown(episode, R.id.status_text));
        }
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeFirstAndPlaysTheFile() throws Exception {
        // Set through a static call before the loop, so each podcast's helper is built with
        // download mode already on.
        PodcastScreens.setDefaultPlayMode(PlayerType.DOWNLOAD);
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity episode = screens.openEpisode(podcast, 1).get();
            episode.findViewById(R.id.play).performClick();
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            // In download mode a plain Play first caches the episode and then plays from the
            // cache, so nothing is streamed.
            assertTrue(screens.cacheService.isCached(podcast.episodeUri(1)));
            assertTrue(screens.audioService.isPlayingFromCache());
            assertFalse(screens.audioService.isStreaming());
        }
    }

    @Test
    public void thePlayButtonsContextMenuStreamsPausesRewindsStopsAndDeletes() throws Exception {
        PodcastScreens.setDefaultPlayMode(PlayerType.DOWNLOAD);
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity episode = screens.openEpisode(podcast, 0).get();
            // With nothing cached in download mode, the play button's menu offers only Stream, and
            // once playing, the pause button's menu must no longer offer it.
            assertEquals(Arrays.asList("Stream"), screens.contextMenu(episode.findViewById(R.id.play)));
            screens.chooseFromContextMenu(episode.findViewById(R.id.play), "Stream");
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            screens.play(1500);
            assertFalse(screens.contextMenu(episode.findViewById(R.id.pause)).contains("Stream"));
            screens.chooseFromContextMenu(episode.findViewById(R.id.pause), "Pause");
            assertTrue(screens.audioService.isPaused());
            // Rewind is chosen from the play button, which is visible again after the pause, and
            // it must move both the player and the seek bar to 0.
            screens.chooseFromContextMenu(episode.findViewById(R.id.play), "Rewind");
            assertEquals(0, screens.audioService.getPosition());
            assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
            screens.chooseFromContextMenu(episode.findViewById(R.id.play), "Stop");
            assertTrue(screens.audioService.isStopped());

            // In download mode the finished download is played, so the test waits for playback
            // from the cache before it expects "Playing".
            screens.download(episode);
            screens.waitFor(() -> screens.audioService.isPlayingFromCache(), "playing the download");
            assertEquals("Playing", text(episode, R.id.status_text));
            // Stop is taken from the pause button because that button is the one shown while
            // playing.
            screens.chooseFromContextMenu(episode.findViewById(R.id.pause), "Stop");
            assertNotEquals("Playing", text(episode, R.id.status_text));
            screens.chooseFromContextMenu(episode.findViewById(R.id.play), "Delete download");
            // the file is deleted on a task's own thread, and its DELETED broadcast then reaches the screen
            screens.waitFor(() -> !screens.cacheService.isCached(podcast.episodeUri(0))
                    && "Deleted".equals(text(episode, R.id.status_text)), "the download deleted and shown so");
        }
    }

    @Test
    public void theOptionsMenuStopsRewindsGoesToTheCurrentEpisodeAndOpensPreferences() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity episode = screens.openEpisode(podcast, 0).get();
            episode.findViewById(R.id.play).performClick();
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            screens.play(1500);
            // Rewind from the options menu after 1500 of play must bring the position under 500
            // rather than to exactly 0, and reset the saved position for the URI to 0.
            shadowOf(episode).clickMenuItem(R.id.rewind);
            screens.settle();
            assertTrue(screens.audioService.getPosition() < 500);
            assertEquals(0, screens.cacheService.getInt(podcast.episodeUri(0)));

            // A second screen on index 1 while index 0 plays must offer "go to current track", and
            // choosing it switches that screen to "episode 1".
            Activity other = screens.start(new Intent(episode, podcast.episodeScreen).putExtra("TRACK_INDEX", 1)).get();
            // Rebuilds the options menu so the item's visibility reflects the playback now
            // running.
            other.invalidateOptionsMenu();
            assertTrue(shadowOf(other).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
            shadowOf(other).clickMenuItem(R.id.goto_current_track);
            assertEquals("episode 1", text(other, R.id.title_text));

            shadowOf(other).clickMenuItem(R.id.stop);
            screens.settle();
            assertTrue(screens.audioService.isStopped());
            // After the stop, Preferences must open the PodcastPreferences screen.
            shadowOf(other).clickMenuItem(R.id.preferences);
            assertEquals(PodcastPreferences.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayerAndKeepsThePosition() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity episode = screens.openEpisode(podcast, 0).get();
            episode.findViewById(R.id.play).performClick();
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            SeekBar seekBar = episode.findViewById(R.id.seekbar);
            // setProgress alone reports the change as not coming from the user, so
            // onProgressChanged is called with fromUser true to act like a drag.
            seekBar.setProgress(5000);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
            screens.settle();
            // The range of 5000 to below 6000 leaves room for playback past the seek point. The
            // saved position must follow, and the label shows 5000 ms as 0:05.
            assertTrue(screens.audioService.getPosition() >= 5000 && screens.audioService.getPosition() < 6000);
            assertTrue(screens.cacheService.getInt(podcast.episodeUri(0)) >= 5000);
            assertEquals("0:05", text(episode, R.id.time_current));
        }
    }

    @Test
    public void theScreenFollowsThePlayersPositionTrackAndTheDownloadsState() throws Exception {
        PodcastScreens.setDefaultPlayMode(PlayerType.DOWNLOAD);
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity episode = screens.openEpisode(podcast, 0).get();
            // With holdDownloads on, the download request is kept in heldDownloads instead of
            // running, so the screen stays in its Queued state.
            screens.holdDownloads = true;
            screens.download(episode);
            screens.settle();
            screens.holdDownloads = false;
            assertEquals("Queued", text(episode, R.id.status_text));
            // the downloader runs on its own thread: the screen takes its broadcasts one by one
            Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(screens.heldDownloads.remove(0));
            // Runs the main looper one task at a time until a Downloading status appears, capped
            // at 100 tasks so the loop ends even if it never does.
            for (int task = 0; task < 100 && !text(episode, R.id.status_text).startsWith("Downloading"); task++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertTrue(text(episode, R.id.status_text).startsWith("Downloading"));
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            screens.play(3000);
            SeekBar seekBar = episode.findViewById(R.id.seekbar);
            // After 3000 of play, the bar and the saved position only need to reach 2000, which
            // allows them to lag behind the player.
            assertTrue(seekBar.getProgress() >= 2000);
            assertTrue(screens.cacheService.getInt(podcast.episodeUri(0)) >= 2000);
            assertEquals("Playing", text(episode, R.id.status_text));

            // Playing a further 8000 is expected to reach the next episode, and the screen must
            // follow the player to "episode 2" and "2 of 2".
            screens.play(8000);
            screens.waitFor(() -> "episode 2".equals(text(episode, R.id.title_text)), "the next episode shown");
            assertEquals("2 of 2", text(episode, R.id.track_text));
        }
    }

    @Test
    public void theControlsAndTheHeaderTakeTheToolbarsColours() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity episode = screens.openEpisode(podcast, 0).get();
            // The theme's colorPrimary is taken as the expected swatch, and the TypedArray is
            // recycled once it has been read.
            TypedArray colors = episode.obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
            int swatch = colors.getColor(0, 0);
            colors.recycle();
            assertEquals(swatch, ((ColorDrawable) episode.findViewById(R.id.music_controls).getBackground()).getColor());
            assertEquals(swatch, ((ColorDrawable) episode.findViewById(R.id.episode_header).getBackground()).getColor());
            // The contrast colour white is 0xffffffff, which the screen reads as "the theme's": a near-white
            assertEquals(ThemeUtils.getContrastColor(swatch) & 0xffffff,
                    ((TextView) episode.findViewById(R.id.status_text)).getCurrentTextColor() & 0xffffff);
        }
    }
}
