/*
 * Drives each of eleven playlist-manager intent services, Podcast28558 through Podcast28568, with
 * the intents a list screen sends, finding each class and its static playlist holder by
 * reflection. A manager reads the playlist set in its holder, handles EXPAND, SAVE, LOAD or
 * CANCEL, stores a status in its own preferences and sends broadcasts under its own action prefix.
 * The tests check those broadcasts, the stored status, the JSON file in the app's files directory
 * and the playlist left in the holder. PodcastHost is started before the successful expand and
 * stopped before the failing one.
 */
package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import podcasthost.PodcastHost;

/** The eleven playlist managers, driven as their list screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.mivorio.dev245803.app709825.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as the maximum age and, doubled, to backdate the file.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expandFetchesTheFeedAndSavesThePlaylist() throws Exception {
        PodcastHost.start();
        for (int n = 28558; n <= 28568; n++) {
            // Each manager's types and files arrays must be expandable before EXPAND is sent.
            assertTrue(Playlist.isExpandable(app, array(n, "types"), array(n, "files")));
            expand(n, true);

            List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
            // An expand that saves ends with two broadcasts, PLAYLIST_EXPANDED and then
            // PLAYLIST_SAVED.
            Intent expanded = broadcasts.get(broadcasts.size() - 2);
            assertEquals(action(n, "broadcast.PLAYLIST_EXPANDED"), expanded.getAction());
            assertEquals("Podcast" + n + "/podcast_playlist", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(action(n, "broadcast.PLAYLIST_SAVED"), broadcasts.get(broadcasts.size() - 1).getAction());
            assertEquals("SAVED", status(n));
            Playlist playlist = getPlaylist(n);
            assertEquals(2, playlist.size());
            assertEquals("the episode screen the list named", "Podcast" + n + "_Episode", playlist.className);
            for (int i = 0; i < 2; i++) {
                AudioItem item = playlist.getItem(i);
                assertEquals("episode " + (i + 1), item.title);
                // Episode i+1 has its own path under the manager's folder on the local host and a
                // duration of i+1.
                assertEquals("http://localhost:8745/Podcast" + n + "/episode-" + (i + 1) + ".wav", item.uri);
                assertEquals(i + 1, item.duration);
                assertNotNull(DateParser.parse(item.date));
                assertTrue(item.isRemote() && !item.type.isLiveStream());
            }
            assertTrue(file(n).isFile());
        }
    }

    @Test
    public void loadGivesASavedPlaylistWithinItsAgeOnly() throws Exception {
        for (int n = 28558; n <= 28568; n++) {
            // One remote and one asset item are saved, then the holder is emptied, so LOAD has to
            // read them back from the file.
            Playlist saved = new Playlist.PlaylistExpander("Podcast" + n, "t").expand(new String[]{"http://h/a.mp3",
                    "b.mp3"}, new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"remote", "asset"}).build();
            setPlaylist(n, saved);
            handle(n, intent(n, "SAVE"));
            setPlaylist(n, null);

            // A file less than a day old loads as FRESH into a new Playlist that equals the saved
            // one.
            handle(n, intent(n, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
            assertEquals(action(n, "broadcast.PLAYLIST_LOADED"), lastBroadcast().getAction());
            assertEquals("FRESH", status(n));
            Playlist loaded = getPlaylist(n);
            assertTrue(loaded.isSameAs(saved) && !loaded.isSameInstance(saved));
            assertTrue(loaded.getItem(1).isAsset() && "B".equals(loaded.getItem(1).title));
            assertEquals("Podcast" + n, loaded.folder);

            // Backdated by two days, past the one-day limit, the file is refused as STALE.
            assertTrue(file(n).setLastModified(System.currentTimeMillis() - 2 * DAY));
            handle(n, intent(n, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
            assertEquals(action(n, "broadcast.PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
            assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

            assertTrue(file(n).delete());
            // With the file deleted and no age given, LOAD reports NOT_FOUND.
            handle(n, intent(n, "LOAD"));
            assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void aFeedThatCannotBeFetchedGivesErrorExpanding() throws Exception {
        // With the host stopped, the feed fetch fails and every manager has to report
        // ERROR_EXPANDING.
        PodcastHost.stop();
        for (int n = 28558; n <= 28568; n++) {
            expand(n, false);
            assertEquals(action(n, "broadcast.ERROR"), lastBroadcast().getAction());
            assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_EXPANDING", status(n));
        }
    }

    @Test
    public void aCancelBeforeAnExpandIsReportedOnceAsCancelled() throws Exception {
        for (int n = 28558; n <= 28568; n++) {
            IntentServiceController<? extends IntentService> manager =
                    Robolectric.buildIntentService(manager(n), expandIntent(n, false)).create();
            manager.get().onStartCommand(intent(n, "CANCEL"), 0, 1);
            int broadcasts = shadowOf(app).getBroadcastIntents().size();
            manager.handleIntent();
            assertEquals(broadcasts + 1, shadowOf(app).getBroadcastIntents().size());
            assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", status(n));
        }
    }

    private void expand(int n, boolean save) throws Exception {
        handle(n, expandIntent(n, save));
    }

    /** As a list screen does: hands the manager a header playlist, then EXPAND with the four arrays. */
    private Intent expandIntent(int n, boolean save) throws Exception {
        Playlist.PlaylistExpander header = new Playlist.PlaylistExpander(app);
        header.id = "Podcast" + n + "/podcast_playlist";
        header.className = "Podcast" + n + "_Episode";
        setPlaylist(n, header.build());
        Intent expand = intent(n, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        for (String array : new String[]{"files", "titles", "descriptions", "types"}) {
            // Extra names are the array names in upper case with _RES_ID added, except types,
            // which goes under TRACK_TYPES.
            String extra = array.equals("types") ? "TRACK_TYPES" : array.toUpperCase();
            expand.putExtra(EXTRA + extra + "_RES_ID", array(n, array));
        }
        return expand;
    }

    private int array(int n, String name) {
        // Finds the manager's string-array resource by name; getIdentifier gives 0 when there is
        // no such array.
        return app.getResources().getIdentifier("Podcast" + n + "_track_" + name, "array", app.getPackageName());
    }

    private static String action(int n, String name) {
        return "com.mivorio.dev245803.app709825.Podcast" + n + ".PlaylistManager." + name;
    }

    private Intent intent(int n, String action) throws ClassNotFoundException {
        // Every intent names the same JSON file that file(n) points at.
        return new Intent(action(n, "action." + action), null, app, manager(n))
                .putExtra(EXTRA + "FILENAME", "Podcast" + n + "_playlist.json");
    }

    private void handle(int n, Intent intent) throws ClassNotFoundException {
        // Each intent gets a new service instance, so anything that carries over between calls has
        // to live outside the instance, for example in the static holder, the preferences or the
        // file.
        Robolectric.buildIntentService(manager(n), intent).create().handleIntent();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> manager(int n) throws ClassNotFoundException {
        return (Class<? extends IntentService>) Class.forName(
                "com.mivorio.dev245803.app709825.Podcast" + n + "_PlaylistManager");
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String status(int n) {
        // The status is the STATUS string in preferences named after the manager's action prefix,
        // or null if it was never written.
        return app.getSharedPreferences("com.mivorio.dev245803.app709825.Podcast" + n + ".PlaylistManager", 0)
                .getString("STATUS", null);
    }

    private File file(int n) {
        return new File(app.getFilesDir(), "Podcast" + n + "_playlist.json");
    }

    /** The manager's static holder of the shared playlist (its name differs between the variants). */
    private static Method holder(int n, boolean setter) throws ClassNotFoundException {
        for (Method method : manager(n).getDeclaredMethods()) {
            // Matches by signature, not by name: a static method taking one Playlist is the
            // setter, and one taking nothing and returning a Playlist is the getter. The first
            // match found wins.
            boolean isSetter = method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class;
            boolean isGetter = method.getParameterCount() == 0 && method.getReturnType() == Playlist.class;
            if (Modifier.isStatic(method.getModifiers()) && (setter ? isSetter : isGetter)) {
                // The holder need not be public, so access checks are turned off before it is
                // invoked.
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no playlist holder in " + n);
    }

    private static void setPlaylist(int n, Playlist playlist) throws Exception {
        holder(n, true).invoke(null, playlist);
    }

    private static Playlist getPlaylist(int n) throws Exception {
        // A null playlist from the getter fails the test here.
        Playlist playlist = (Playlist) holder(n, false).invoke(null);
        assertNotNull(playlist);
        return playlist;
    }
}
