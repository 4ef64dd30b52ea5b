/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome with a broadcast. The playlist itself lives in the
 * static currentPlaylist. A successful load or expand replaces it, and expand and save read it, so
 * an expand or save needs a prior load or setCurrentPlaylist. Progress is kept as a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll it through the
 * static helpers. Cancel intents are acted on in onStartCommand on the main thread, through flags
 * and loader state that the worker checks between steps.
 */
package com.mivorio.dev245803.app709825;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28568_PlaylistManager extends IntentService {

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread. broadcastError and the NOT_LOADED broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand, and no shown code resets it. Once it is set, every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save and kept here so that onStartCommand and onDestroy can
     * mark the running one cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives any one service instance. A successful LOAD or EXPAND, or
     * setCurrentPlaylist, replaces it, and EXPAND and SAVE read it.
     */
    static private Playlist currentPlaylist;

    /**
     * Actions dispatched in onHandleIntent. ACTION_CANCEL is acted on in onStartCommand instead.
     */
    static final String ACTION_LOAD = "com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT. EVENT_ERROR carries the failing status
     * in EXTRA_STATUS.
     */
    static final String EVENT_PLAYLIST_LOADED = "com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String EVENT_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String EVENT_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String EVENT_PLAYLIST_SAVED = "com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EVENT_ERROR = "com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.ERROR";

    public Podcast28568_PlaylistManager() {
        super(Podcast28568_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads the value that setStatus commits and returns UNKNOWN when the key is absent. valueOf
     * throws on a string that is not a constant name, but setStatus only ever writes name(), so
     * anything it stored parses back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    
    /**
     * True while the persisted status is LOADING or EXPANDING. The two helpers below test SAVING
     * or EXPANDING, and EXPANDING alone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    /**
     * Updates the field first and then persists the value. commit() writes synchronously, so a
     * getStatus call made right after returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running save is never cancelled here, so a service stopped mid-save still finishes writing
     * the file. The loader is cancelled by setting its state directly, and the expander through
     * cancel().
     */
    @Override
    public void onDestroy() {

        // Cancel loading or expanding - but not saving!
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each branch sets an in-progress status first, so the static
     * is...() helpers report the work while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms. That is below the int limit, so
            // the int product does not overflow before it is widened to long.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    1000 * 60 * 60 * 24); // Default maxAge is 1 day

            Playlist loadedPlaylist = null;

            // A null or empty filename skips loading and reports ERROR_LOADING with the filename
            // extra omitted or empty.
            if (filename != null && !"".equals(filename)) {

                loadedPlaylist = loadPlaylist(filename, maxAge);

                // Checked after the load returns, so a load that finished is still thrown away if
                // a cancel arrived meanwhile. The status is then CANCELLED_LOADING.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {

                    // Loaded playlist
                    if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {
                            final Intent result = new Intent();
                            result.setAction(EVENT_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist. The status stays FRESH, as
                            // loadPlaylist set it.
                            currentPlaylist = loadedPlaylist;

                            result.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(result);
                        }

                    } else {

                        // Failed to load playlist (stale or not found)
                        final Intent result = new Intent();
                        result.setAction(EVENT_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(result);
                    }
                }

            } else {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist baseList = currentPlaylist;
            Playlist expandedPlaylist = null;

            // Nothing to expand
            if (baseList == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = baseList.id;

            // Each resource id defaults to 0, and getStringArray(0) throws
            // Resources.NotFoundException, so all four extras must be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent
                    .getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent
                    .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            boolean saveAfterExpanding = false;

            // A null filename passes this test, but savePlaylist then rejects it and reports
            // ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // Cancellation is checked before the expander is built, so a cancelled service does no
            // expansion work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;

            } else if (baseList != null) {

                Resources res = getResources();
                if (res != null) {

                    // The new playlist keeps the base list's id, title, className, description,
                    // imageUrl, author and link. Its tracks come from the four resource arrays.
                    playlistExpander = new Playlist.PlaylistExpander(
                            baseList.id, baseList.title);
                    playlistExpander.className = baseList.className;
                    if (playlistExpander != null) {
                        String files[] = res.getStringArray(filesResId);
                        String titles[] = res.getStringArray(titlesResId);
                        String descriptions[] = res
                                .getStringArray(descriptionsResId);
                        String trackTypes[] = res
                                .getStringArray(trackTypesResId);

                        playlistExpander.description = baseList.description;
                        playlistExpander.imageUrl = baseList.imageUrl;
                        playlistExpander.author = baseList.author;
                        playlistExpander.link = baseList.link;

                        expandedPlaylist = playlistExpander.expand(
                                files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Cancellation wins over a result: a playlist returned by expand is discarded when the
            // expander reports cancelled.
            if (playlistExpander != null && playlistExpander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

            } else if (expandedPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                if (expandedPlaylist != null) {
                    final Intent result = new Intent();
                    result.setAction(EVENT_PLAYLIST_EXPANDED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;

                    result.putExtra(EXTRA_PLAYLIST_ID,
                            expandedPlaylist.id);

                    sendBroadcast(result);
                }

                // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                // then SAVED or ERROR.
                if (saveAfterExpanding) {

                    savePlaylist(expandedPlaylist, filename);
                }

            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }

    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued. A cancel
     * therefore takes effect while the worker is busy instead of waiting behind earlier intents.
     * super still queues the intent, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads without failure or cancellation and is fresh.
     * Otherwise it returns null and the reason is left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            try {

                // Captured before load() runs, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled()
                        && !playlistLoader.hasFailed()) {

                    long age = now - playlistLoader.lastModified;

                    // A maxAge of zero or less turns the check off. A negative age, from a
                    // timestamp later than now, counts as stale. With the default maxAge of
                    // 86,400,000: an age of 90,000,000 gives STALE and null, while an age of
                    // 3,600,000 reads the file and gives FRESH.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {

                        // Stale
                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = playlistLoader.read(this);

                        // Fresh
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING. An IOException also leaves saved false, giving ERROR_SAVING and an error
     * broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so onDestroy can see it, but onDestroy leaves it running while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {

                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                saved = true;

                final Intent result = new Intent();
                result.setAction(EVENT_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);

                result.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(result);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers set the specific error or cancel status first, so EXTRA_STATUS carries it. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Report the current status as an error
        final Intent result = new Intent();
        result.setAction(EVENT_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(result);
    }

}
