/*
 * Background service that loads, expands and saves the playlist held in the static
 * currentPlaylist, and reports each load, expand or save outcome by broadcast. Requests arrive as
 * intents with a LOAD, EXPAND, SAVE or CANCEL action, and onHandleIntent runs them one at a time
 * on the worker thread. CANCEL takes effect at once in onStartCommand, which sets the volatile
 * cancelled flag and cancels the current loader or expander. Each LOAD, EXPAND and SAVE records a
 * PlaylistStatus through setStatus, which persists it in private shared preferences; other
 * components read it with getStatus and the isExpanding-style helpers without binding to the
 * service.
 */
package com.mivorio.dev245803.app709825;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast28558_PlaylistManager extends IntentService {
    /**
     * Preference file and key where setStatus stores the status name; getStatus reads the same
     * pair.
     */
    private static final String SharedPreferencesName           = "com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager";
    private static final String SharedPreferencePlaylistStatus  = "STATUS";
    private static final String		ERROR_ACTION                 = "com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.ERROR";
    /**
     * The error extras use the same key strings as EXTRA_STATUS, EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID, so receivers can read error and success broadcasts with the same keys.
     */
    private static final String	ERROR_STATUS_EXTRA           = "com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS";
    private static final String ERROR_FILENAME_EXTRA         = "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME";
    private static final String ERROR_PLAYLIST_ID_EXTRA         = "com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_LOAD                  = "com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND                = "com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE                  = "com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL                = "com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED       = "com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED   = "com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED        = "com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistExpandedIntentAction = "com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME               = "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS                 = "com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID            = "com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS      = "com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID           = "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = "com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = "com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as the LOAD max age when the intent
     * carries none.
     */
    private static final long DefaultPlaylistMaxAge          = 86400000L;
    /**
     * These four fields are volatile because onStartCommand and onDestroy read or change them on
     * the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status          = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by LOAD and EXPAND and read by EXPAND and SAVE; being static, it stays set after
     * this service instance is destroyed.
     */
    private static Playlist currentPlaylist;

    public Podcast28558_PlaylistManager() {
        super("Podcast28558_PlaylistManager");
    }

    /**
     * Let other classes in the package read or replace the shared playlist directly, for example
     * to give EXPAND a source playlist without a LOAD.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist currentPlaylist) { Podcast28558_PlaylistManager.currentPlaylist = currentPlaylist; }

    /**
     * The broadcast carries the current status name, so setStatus has to run first for receivers
     * to see the right state; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(ERROR_STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcast.putExtra(ERROR_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(ERROR_PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SharedPreferencesName, MODE_PRIVATE);
        if (sp != null && sp.contains(SharedPreferencePlaylistStatus))
            status = PlaylistStatus.valueOf(sp.getString(SharedPreferencePlaylistStatus, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Returns null if the file is missing, unreadable or stale, or if load ended cancelled or
     * failed. A maxAgeMillis of 0 or less turns off the age check. A negative age counts as
     * stale. For example, with the one-day default, a file written 25 hours ago is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        // The loader goes into the field before load starts, so onStartCommand or onDestroy can
        // mark it cancelled while it runs.
        loader					= new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now		= System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent detects it through
                // loader.isCancelled and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.lastModified;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The SAVING check leaves the loader untouched during a save, when the loader field holds
        // the loader savePlaylist created.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())){
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Writes the playlist through a new PlaylistLoader that wraps it, then broadcasts
     * PLAYLIST_SAVED with the file name. A null playlist, a null or empty file name, or an
     * IOException sets ERROR_SAVING and sends the error broadcast instead.
     */
    private void savePlaylist(Playlist resourcePlaylist, String filename) {
        boolean broadcastError = (resourcePlaylist == null || filename == null || "".equals(filename));
        if (!broadcastError) {
            setStatus(PlaylistStatus.SAVING);
            loader				= new Playlist.PlaylistLoader(resourcePlaylist);
            if (loader == null) {
                return;
            }
        }
        if (!broadcastError) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError		= true;
            }
        }
        if (broadcastError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Keeps the in-memory status and persists its name; commit writes before returning, so
     * getStatus called afterwards reads the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sp = getSharedPreferences(SharedPreferencesName, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor et = sp.edit();
            if (et != null) {
                et.putString(SharedPreferencePlaylistStatus, value.name());
                et.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename			= intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis			= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DefaultPlaylistMaxAge);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist	= loadPlaylist(filename, maxAgeMillis);
                    // A cancel can land at any point during the load, so all three flags are
                    // checked afterwards; a cancelled load is reported as CANCELLED_LOADING rather
                    // than as not loaded.
                    boolean notLoaded			= cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
                    if (notLoaded) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers find the new playlist when they react.
                            currentPlaylist	= loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // A missing, stale or failed file ends here, with whatever status
                        // loadPlaylist left (for example NOT_FOUND or STALE) sent in EXTRA_STATUS.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist resourcePlaylist		= currentPlaylist;
                Playlist expandedPlaylist	= null;
                // EXPAND works on the playlist already in currentPlaylist; without one it sets
                // ERROR_EXPANDING and sends an error broadcast with neither file name nor id.
                boolean broadcastError		= resourcePlaylist == null;

                if (broadcastError) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                if (!broadcastError) {
                    String playlistId = resourcePlaylist.id;
                    int filesResId				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int	titlesResId				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename				= intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a file name other than the empty string; a null
                    // file name passes this test and is then rejected in savePlaylist with
                    // ERROR_SAVING.
                    boolean savePlaylist		= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before expansion starts is reported here, and the check
                    // after expansion does not report it again.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, resourcePlaylist.id);
                    } else if (resourcePlaylist != null) {
                        Resources r				= this.getResources();
                        broadcastError			= (r == null);

                        if (!broadcastError) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;

                            // The expander goes into the field before expand runs, so a cancel can
                            // reach it during expansion.
                            expander				= new Playlist.PlaylistExpander(resourcePlaylist.id, resourcePlaylist.title);
                            expander.className = resourcePlaylist.className;
                            broadcastError			= expander == null;
                            if (!broadcastError) {
                                files			= r.getStringArray(filesResId);
                                titles			= r.getStringArray(titlesResId);
                                descriptions	= r.getStringArray(descriptionsResId);
                                trackTypes		= r.getStringArray(trackTypesResId);
                                expander.author		= resourcePlaylist.author;
                                expander.year		= resourcePlaylist.year;
                                expander.album		= resourcePlaylist.album;
                                expander.description	= resourcePlaylist.description;
                                // The four string arrays come from the resource ids in the intent.
                                // The playlist's id, title, class name, author, year, album and
                                // description are copied onto the expander, and build produces the
                                // new playlist.
                                expandedPlaylist	= expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }

                    }
                    if (cancelled) {
                        // Already reported as CANCELLED_EXPANDING above.
                    } else if ((expander != null && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PlaylistExpandedIntentAction);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // and the broadcast carries its id.
                            currentPlaylist		= expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs only after the expanded broadcast, and its own statuses
                        // (SAVING, then SAVED or ERROR_SAVING) replace EXPANDED.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Any other outcome, including missing Resources or a null build result,
                        // gives ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes currentPlaylist as it stands at this moment; a null playlist or file
                // name ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename				= intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so CANCEL can
     * act while onHandleIntent is still busy with an earlier request. The CANCEL intent is still
     * queued by the superclass, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy runs its own checks and cancels any loader or expander
                // still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
