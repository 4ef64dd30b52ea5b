/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the work from each intent's action and reporting every outcome as a broadcast.
 * The playlist in use lives in a static field: load and expand replace it, save reads it, and
 * other components reach it through the static accessors. Each status change goes both to a
 * volatile field and to private shared preferences, so the static isLoading, isSaving and
 * isExpanding queries can see progress from outside the service. A cancel intent is acted on in
 * onStartCommand as soon as it arrives, and the worker checks the flags it sets after loading or
 * expanding.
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

public class Podcast28563_PlaylistManager extends IntentService {
    /**
     * Playlist most recently loaded or expanded; an ACTION_SAVE writes whatever is held here when
     * its intent is handled.
     */
    private static Playlist currentPlaylist;

    /**
     * Loader for the current load or save, replaced by each loadPlaylist and savePlaylist call;
     * volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * assigns it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Set by each expand request and read from the main thread by the cancel and destroy paths.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and never cleared in this class, so any later load or expand handled
     * by this instance also reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy its name
     * into EXTRA_STATUS, so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast28563_PlaylistManager() {
        super("Podcast28563_PlaylistManager");
    }


    //
    // Shared playlist and status access
    //

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns UNKNOWN when no status has been committed yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(Podcast28563_PlaylistManager.Constants.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Podcast28563_PlaylistManager.Constants.PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Podcast28563_PlaylistManager.Constants.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) { return readStatus(cw) == PlaylistStatus.EXPANDING; }

    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
     * return true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    //
    // Service lifecycle
    //

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While the status is SAVING the loader is left alone, so a save is not marked cancelled;
     * otherwise a running or pending loader is marked CANCELLED. A running or pending expander is
     * cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
                fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service.
     * When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (Intents.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Intents.EXTRA_FILENAME);
                // A missing max-age extra falls back to the 24-hour default; a value of zero or
                // less makes loadPlaylist skip the age check.
                final long expiresInMS = intent.getLongExtra(Intents.EXTRA_MAX_AGE_MILLISECS, Defaults.MAX_PLAYLIST_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING, and no file is
                // opened.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, expiresInMS);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation wins over any result.
                if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The status extra is whatever loadPlaylist left: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    if (playlist == null) {
                        // Broadcast a NOT_LOADED; the status extra tells why.
                        Intent ntfy = new Intent();
                        ntfy.setAction(Intents.BROADCAST_PLAYLIST_NOT_LOADED);
                        ntfy.addCategory(Intent.CATEGORY_DEFAULT);
                        ntfy.putExtra(Intents.EXTRA_STATUS, status.name());
                        ntfy.putExtra(Intents.EXTRA_FILENAME, filename);
                        sendBroadcast(ntfy);
                    } else {
                        if (playlist != null) {
                            Intent ntfy = new Intent();
                            ntfy.setAction(Intents.BROADCAST_PLAYLIST_LOADED);
                            ntfy.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the LOADED broadcast, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            ntfy.putExtra(Intents.EXTRA_FILENAME, filename);
                            sendBroadcast(ntfy);
                        }
                    }
                }
            } else if (Intents.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is shared when this intent is handled; with
                // none, it fails with ERROR_EXPANDING and an error broadcast with no filename or
                // id.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String sourceId = source.id;
                    Playlist expanded = null;
                    // Missing resource-id extras default to 0, which is no valid resource id, so
                    // all four extras must name string arrays for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(Intents.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Intents.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Intents.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Intents.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Intents.EXTRA_FILENAME);
                    // Saving after the expand needs the flag extra and a filename that isn't
                    // empty; a null filename passes this test and then fails in savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanded = !("".equals(filename))
                                    && intent.getBooleanExtra(Intents.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expand before any resource
                    // array is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The expander takes the source's id, title, class name, timestamps,
                            // category and flags before the four arrays are handed to expand in
                            // the order read.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            expander.className = source.className;
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.lastModified = source.lastModified;
                                expander.expiresAt = source.expiresAt;
                                expander.category = source.category;
                                expander.flags = source.flags;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand wins over any built result; a null result without a
                    // cancel counts as ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent ntfy = new Intent();
                            ntfy.setAction(Intents.BROADCAST_PLAYLIST_EXPANDED);
                            ntfy.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the EXPANDED broadcast, and a
                            // save that follows writes this expanded playlist.
                            currentPlaylist = expanded;
                            ntfy.putExtra(Intents.EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(ntfy);
                        }
                        // The save runs after the EXPANDED broadcast, so one expand request can be
                        // followed by a SAVED or an error broadcast.
                        if (saveAfterExpanded) {
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Intents.ACTION_SAVE.equals(action)) {
                // Saves the playlist shared at this moment; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(Intents.EXTRA_FILENAME));
            } else if (Intents.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier request. The loader is marked cancelled, the expander is told to
     * cancel and stopSelf is called; the intent still goes to the superclass, which queues it for
     * onHandleIntent, where the cancel action does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Intents.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    //
    // Internal operations
    //

    private Playlist loadPlaylist(String filename, long expiresInMS) {
        // Returns the playlist only when the file opens without a cancel or failure and is fresh
        // enough; otherwise it returns null, and status holds the reason.
        Playlist loaded = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is taken before the file is opened, so time spent in load is not
                // counted in the file's age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                // If open marks the loader cancelled, nothing is read and status stays LOADING; if
                // it marks it failed, status becomes ERROR_LOADING.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    if (expiresInMS <= 0) {
                        loaded = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // The age comes from the loader's lastModified: with the default limit of
                        // 86,400,000 ms, a file modified 3,600,000 ms ago gives a dt of 3,600,000
                        // and is read, while a lastModified later than now gives a negative dt and
                        // counts as STALE.
                        long dt = now - fileStore.lastModified;
                        if (dt >= 0 && dt <= expiresInMS) {
                            loaded = fileStore.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    private void savePlaylist(Playlist savePlaylist, final String saveToPath) {
        // Rejects the request before touching storage, with ERROR_SAVING and the path (possibly
        // null) in the error broadcast.
        if (savePlaylist == null || saveToPath == null || "".equals(saveToPath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveToPath, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces fileStore, so a cancel or onDestroy that arrives now sees
            // this save's loader; onDestroy skips it while status is SAVING.
            fileStore = new Playlist.PlaylistLoader(savePlaylist);
            if (fileStore == null) {
                return;
            } else {
                boolean writeError = false;
                try {
                    // Only an IOException counts as a write failure; on success the status becomes
                    // SAVED and the saved path is broadcast.
                    fileStore.save(this, saveToPath);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    writeError = true;
                }
                if (writeError) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(saveToPath, null);
                } else {
                    setStatus(PlaylistStatus.SAVED);
                    Intent ntfy = new Intent();
                    ntfy.setAction(Intents.BROADCAST_PLAYLIST_SAVED);
                    ntfy.addCategory(Intent.CATEGORY_DEFAULT);
                    ntfy.putExtra(Intents.EXTRA_FILENAME, saveToPath);
                    sendBroadcast(ntfy);
                }
            }
        }
    }

    /**
     * The field is set first so broadcasts built right after carry the new value; commit writes
     * synchronously on the calling worker thread, so a later readStatus returns this status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(Constants.PREFS_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * The status name is the only field that tells a cancel from a failure; filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent ntfy = new Intent();
        ntfy.setAction(Intents.BROADCAST_PLAYLIST_ERROR);
        ntfy.addCategory(Intent.CATEGORY_DEFAULT);
        ntfy.putExtra(Intents.EXTRA_STATUS, status.name());
        if (filename != null) {
            ntfy.putExtra(Intents.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            ntfy.putExtra(Intents.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(ntfy);
    }


    //
    // Constants
    //

    static interface Intents {
        /**
         * Every broadcast here adds CATEGORY_DEFAULT, so a receiver's intent filter must list that
         * category to match.
         */
        final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.ERROR";
        final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.PLAYLIST_LOADED";
        final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.PLAYLIST_SAVED";

        /**
         * Request actions handled by onHandleIntent; a CANCEL is also handled in onStartCommand.
         */
        final String ACTION_LOAD = "com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.action.LOAD";
        final String ACTION_SAVE = "com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.action.SAVE";
        final String ACTION_EXPAND = "com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.action.EXPAND";
        final String ACTION_CANCEL = "com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.action.CANCEL";

        /**
         * Extra keys used both in request intents and in broadcasts; FILENAME and PLAYLIST_ID
         * appear in both directions.
         */
        final String EXTRA_FILENAME = "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME";
        final String EXTRA_STATUS = "com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS";
        final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID";
        final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS";
        final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID";
        final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID";
        final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    static interface Defaults {
        /**
         * The product is computed in int arithmetic and equals 86,400,000, well within int range,
         * before it is widened to long.
         */
        final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;   // 24 hours
    }

    static interface Constants {
        /**
         * Preference file where setStatus stores the status name and readStatus reads it back,
         * under the STATUS key.
         */
        final String PREFS_NAME = "com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager";
        final String PREFS_STATUS = "STATUS";
    }
}
