/*
 * Drives each podcast's list screen, mostly through PodcastScreens, and checks how the feed is
 * expanded or reloaded, refresh, service binding, rows and their context menus. It also covers the
 * transport buttons, the options menu, status text and what survives a recreation. A playlist
 * manager's actions and broadcasts are named by P, the podcast and a suffix, which the
 * playlistManager helper puts together. Started services and broadcasts are read from the shadow
 * of the application. Tests loop over PODCASTS, and all but one build a fresh PodcastScreens for
 * each podcast.
 */
package com.mivorio.dev245803.app709825;

import static com.mivorio.dev245803.app709825.PodcastScreens.P;
import static com.mivorio.dev245803.app709825.PodcastScreens.PODCASTS;
import static com.mivorio.dev245803.app709825.PodcastScreens.rows;
import static com.mivorio.dev245803.app709825.PodcastScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** The jobs of the podcasts' list screens, driven from the launcher as a user drives them, for every podcast. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListScreenTest {

    private PodcastScreens screens;

    /**
     * The podcast's toString forms the middle of the name, for example P + podcast +
     * ".PlaylistManager.broadcast.PLAYLIST_EXPANDED".
     */
    private static String playlistManager(PodcastScreens.Podcast podcast, String name) {
        return P + podcast + ".PlaylistManager." + name;
    }

    /**
     * Peeks, so the intent stays queued for later checks, and returns null when no service has
     * been started.
     */
    private String nextStartedService() {
        Intent intent = shadowOf(screens.app).peekNextStartedService();
        return intent != null ? intent.getAction() : null;
    }

    /**
     * Searches every broadcast recorded since the app started or since the last
     * clearBroadcastIntents.
     */
    private boolean broadcast(String action) {
        return shadowOf(screens.app).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    @Test
    public void openingAListExpandsTheFeedFromTheHostAndListsItsEpisodes() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity list = screens.openList(podcast).get();
            // podcast + "" makes the podcast the failure message, so a failing assertion names the
            // podcast it failed for.
            assertEquals(podcast + "", "episode 1", text(rows(list).get(0), R.id.title_text));
            assertEquals(podcast + "", "episode 2", text(rows(list).get(1), R.id.title_text));
            assertTrue(broadcast(playlistManager(podcast, "broadcast.PLAYLIST_EXPANDED")));
            // A first open must save the expanded playlist as the podcast name plus
            // "_playlist.json" in the files directory.
            assertTrue(podcast + "", new File(list.getFilesDir(), podcast + "_playlist.json").isFile());
        }
    }

    @Test
    public void openingAListAgainLoadsTheSavedPlaylist() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            // The list is fully opened and torn down, and then the broadcasts are cleared, so only
            // the second open is checked. That open must load the saved file and not expand the
            // feed again.
            screens.openList(podcast).pause().stop().destroy();
            shadowOf(screens.app).clearBroadcastIntents();
            Activity list = screens.openList(podcast).get();
            assertTrue(broadcast(playlistManager(podcast, "broadcast.PLAYLIST_LOADED")));
            assertFalse(broadcast(playlistManager(podcast, "broadcast.PLAYLIST_EXPANDED")));
            assertEquals("episode 2", text(rows(list).get(1), R.id.title_text));
        }
    }

    @Test
    public void refreshExpandsTheFeedAgainWhileItsItemSpins() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity list = screens.openList(podcast).get();
            shadowOf(list).clickMenuItem(R.id.refresh);
            // Refresh must start the manager's EXPAND action and expand its item's action view.
            // The view collapses once settle lets the expansion finish, and the two rows are back.
            assertEquals(playlistManager(podcast, "action.EXPAND"), nextStartedService());
            MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            screens.settle();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(2, rows(list).size());
        }
    }

    @Test
    public void aListShownAgainAfterAStopReloadsItsSavedPlaylist() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            ActivityController<Activity> list = screens.openList(podcast);
            // After stop, restart alone must already start the LOAD action, before start and
            // resume run.
            list.pause().stop();
            screens.settle();
            list.restart();
            assertEquals(playlistManager(podcast, "action.LOAD"), nextStartedService());
            list.start().resume();
            screens.settle();
            assertEquals(2, rows(list.get()).size());
        }
    }

    @Test
    public void aListStoppedBeforeItsServicesConnectUnbindsThem() throws Exception {
        screens = new PodcastScreens();
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            // One helper serves every pass here, so each podcast is measured against the count of
            // bound connections left by the one before it.
            int bound = shadowOf(screens.app).getBoundServiceConnections().size();
            PodcastDashboardActivity launcher = Robolectric.buildActivity(PodcastDashboardActivity.class).setup().get();
            ((ListView) launcher.findViewById(R.id.podcast_list)).performItemClick(null, podcast.number - 28558, podcast.number - 28558);
            // The screen is created, started and stopped without resuming, and that must release
            // every binding it made.
            Robolectric.buildActivity(podcast.listScreen, shadowOf(launcher).getNextStartedActivity()).create().start().stop();
            assertEquals(bound, shadowOf(screens.app).getBoundServiceConnections().size());
        }
    }

    @Test
    public void aRowOpensItsEpisodeScreen() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity list = screens.openList(podcast).get();
            // Row 1 must open the episode screen with TRACK_INDEX 1 and CLEAR_TOP, so an episode
            // screen already above the list is brought back instead of stacked again.
            rows(list).get(1).performClick();
            Intent episode = shadowOf(list).getNextStartedActivity();
            assertEquals(podcast.episodeScreen.getName(), episode.getComponent().getClassName());
            assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
            assertTrue((episode.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    @Test
    public void aRowsContextMenuStreamsPausesRewindsAndStopsItsEpisode() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity list = screens.openList(podcast).get();
            View row = rows(list).get(1);
            // An idle row offers only Stream, and once its episode plays, Stream must leave its
            // menu.
            assertEquals(Arrays.asList("Stream"), screens.contextMenu(row));
            screens.chooseFromContextMenu(row, "Stream");
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            assertEquals(podcast.episodeUri(1), screens.audioService.getCurrentItem().uri);
            assertFalse(screens.contextMenu(rows(list).get(1)).contains("Stream"));

            screens.play(1000);
            screens.chooseFromContextMenu(rows(list).get(1), "Pause");
            assertTrue(screens.audioService.isPaused());
            screens.chooseFromContextMenu(rows(list).get(1), "Rewind");
            assertEquals(0, screens.audioService.getPosition());
            // Rewind resets the player to 0 and also clears the saved position for the episode's
            // URI.
            assertEquals(0, screens.cacheService.getInt(podcast.episodeUri(1)));
            screens.chooseFromContextMenu(rows(list).get(1), "Stop");
            assertTrue(screens.audioService.isStopped());

            // a stopped row with a saved position (as its episode screen saves it) rewinds that position
            screens.cacheService.putInt(podcast.episodeUri(1), 1000);
            screens.chooseFromContextMenu(rows(list).get(1), "Rewind");
            assertEquals(0, screens.cacheService.getInt(podcast.episodeUri(1)));
        }
    }

    @Test
    public void aRowsContextMenuPlaysDeletesAndCancelsDownloads() throws Exception {
        PodcastScreens.setDefaultPlayMode(PlayerType.DOWNLOAD);
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity list = screens.openList(podcast).get();
            // The download goes through an episode screen opened from this list. Once the file is
            // cached, the audio service is stopped with its own stop action, so the row can then
            // play the file.
            screens.download(screens.openEpisode(list, 0).get());
            screens.waitFor(() -> screens.cacheService.isCached(podcast.episodeUri(0)), "the download");
            startService(screens.audioService.getStopAction());

            // With the file cached in download mode, the row offers Play, which must play from the
            // cache and mark the row "Playing".
            screens.chooseFromContextMenu(rows(list).get(0), "Play");
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            assertTrue(screens.audioService.isPlayingFromCache());
            assertEquals("Playing", text(rows(list).get(0), R.id.status_text));
            screens.chooseFromContextMenu(rows(list).get(0), "Stop");
            assertEquals("Stopped", text(rows(list).get(0), R.id.status_text));
            screens.chooseFromContextMenu(rows(list).get(0), "Delete download");
            // Deletion runs as a background task, so both the cache and the latest toast are
            // polled until they agree.
            screens.waitFor(() -> !screens.cacheService.isCached(podcast.episodeUri(0))
                    && "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()), "the deletion (a background task) told");

            // A download of the other episode that the downloader has begun
            screens.holdDownloads = true;
            // Downloads are held, so the request does not run. The DOWNLOADING broadcast is then
            // sent by hand, with the episode's URI in FROM_URI and the default category, to put
            // the row in its Downloading state.
            screens.download(screens.openEpisode(list, 1).get());
            screens.settle();
            screens.app.sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADING")
                    .putExtra(P + "extra.FROM_URI", podcast.episodeUri(1)).addCategory(Intent.CATEGORY_DEFAULT));
            screens.settle();
            assertEquals("Downloading", text(rows(list).get(1), R.id.status_text));
            screens.chooseFromContextMenu(rows(list).get(1), "Cancel download");
            // Cancel must send the downloader a CANCEL action for this URI, and that request is
            // the last one in heldDownloads.
            Intent cancel = screens.heldDownloads.get(screens.heldDownloads.size() - 1);
            assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
            assertEquals(podcast.episodeUri(1), cancel.getStringExtra(P + "extra.FROM_URI"));
            screens.holdDownloads = false;
        }
    }

    /**
     * Starts AudioService with the given action by explicit component, then settles so the action
     * has taken effect before the next step.
     */
    private void startService(String action) {
        screens.app.startService(new Intent(action, null, screens.app, AudioService.class));
        screens.settle();
    }

    @Test
    public void theTransportButtonsDriveThePlayer() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity list = screens.openList(podcast).get();
            // Next on a list that has played nothing starts index 0. A second Next moves to index
            // 1, and Prev goes back to 0.
            list.findViewById(R.id.next).performClick();
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            assertEquals(podcast.episodeUri(0), screens.audioService.getCurrentItem().uri);
            list.findViewById(R.id.next).performClick();
            screens.waitFor(() -> podcast.episodeUri(1).equals(screens.audioService.getCurrentItem().uri), "the next");
            list.findViewById(R.id.prev).performClick();
            screens.waitFor(() -> podcast.episodeUri(0).equals(screens.audioService.getCurrentItem().uri), "the previous");
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            list.findViewById(R.id.pause).performClick();
            screens.settle();
            assertTrue(screens.audioService.isPaused());
            list.findViewById(R.id.play).performClick();
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing again");
            list.findViewById(R.id.stop).performClick();
            screens.settle();
            assertTrue(screens.audioService.isStopped());
            // Each click moves repeat on one step, from OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF, and the first step shows its toast.
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.audioService.getPlaylist().repeatMode);
            assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.audioService.getPlaylist().repeatMode);
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(Playlist.RepeatMode.OFF, screens.audioService.getPlaylist().repeatMode);
        }
    }

    @Test
    public void theOptionsMenuOpensPreferencesStopsSetsRepeatAndGoesToTheCurrentEpisode() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity list = screens.openList(podcast).get();
            shadowOf(list).clickMenuItem(R.id.preferences);
            assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

            // The repeat menu items set the mode on the audio service's playlist directly, in any
            // order.
            shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, screens.audioService.getPlaylist().repeatMode);
            shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, screens.audioService.getPlaylist().repeatMode);
            shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
            assertEquals(Playlist.RepeatMode.OFF, screens.audioService.getPlaylist().repeatMode);

            // While nothing plays, "go to current track" is hidden. After row 1 streams, it shows
            // and opens the episode screen at TRACK_INDEX 1.
            list.invalidateOptionsMenu();
            screens.settle();
            assertFalse(shadowOf(list).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
            screens.chooseFromContextMenu(rows(list).get(1), "Stream");
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            list.invalidateOptionsMenu();
            screens.settle();
            assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
            shadowOf(list).clickMenuItem(R.id.goto_current_track);
            Intent episode = shadowOf(list).getNextStartedActivity();
            assertEquals(podcast.episodeScreen.getName(), episode.getComponent().getClassName());
            assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

            shadowOf(list).clickMenuItem(R.id.stop);
            screens.settle();
            assertTrue(screens.audioService.isStopped());
        }
    }

    @Test
    public void theRowsAndTheStatusLineShowThePlayersState() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            Activity list = screens.openList(podcast).get();
            // Play on a list that has played nothing plays its first episode
            list.findViewById(R.id.play).performClick();
            screens.waitFor(() -> screens.audioService.isPlaying(), "playing");
            assertEquals(podcast.episodeUri(0), screens.audioService.getCurrentItem().uri);
            assertEquals("Playing", text(rows(list).get(0), R.id.status_text));
            screens.chooseFromContextMenu(rows(list).get(0), "Pause");
            assertEquals("Paused", text(rows(list).get(0), R.id.status_text));

            // An IOException registered for episode 2's data source makes the shadow player fail
            // on it, so streaming it must put "Unable to play episode 2" in the track title.
            ShadowMediaPlayer.addException(DataSource.toDataSource(podcast.episodeUri(1)), new IOException("no such file"));
            screens.chooseFromContextMenu(rows(list).get(1), "Stream");
            assertEquals("Unable to play episode 2", ((TextView) list.findViewById(R.id.track_title)).getText().toString());
        }
    }

    @Test
    public void theListKeepsItsStatusLineAndScrollPositionOverARecreation() throws Exception {
        for (PodcastScreens.Podcast podcast : PODCASTS) {
            screens = new PodcastScreens();
            ActivityController<Activity> list = screens.openList(podcast);
            ShadowMediaPlayer.addException(DataSource.toDataSource(podcast.episodeUri(1)), new IOException("no such file"));
            screens.chooseFromContextMenu(rows(list.get()).get(1), "Stream");
            // recreate destroys the activity and builds it again. The error text must survive, and
            // the screen's preferences must still hold listIndex for the scroll position.
            list.recreate();
            screens.settle();
            assertEquals("Unable to play episode 2", ((TextView) list.get().findViewById(R.id.track_title)).getText().toString());
            assertTrue(list.get().getPreferences(0).contains("listIndex"));
        }
    }
}
