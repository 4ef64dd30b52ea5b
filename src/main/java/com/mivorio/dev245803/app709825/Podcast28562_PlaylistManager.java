/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is handled at once on the main thread in onStartCommand. All three
 * operations share the static current playlist: load and expand replace it only on success, and
 * save writes it out. Every step goes through setStatus, which keeps a volatile in-memory status
 * and also commits it to SharedPreferences so that the static readStatus helpers can query
 * progress from any ContextWrapper. Each outcome is reported with a broadcast carrying the file
 * name, the playlist id or the status name as extras. The loader and expander of the running
 * operation are kept in fields so that a cancel or onDestroy can reach them.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast28562_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file that holds only the status key; setStatus writes it and readStatus
     * reads it.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager";
	private static final String STATUS_PREFS_KEY_STATUS = "STATUS";

    /**
     * The success broadcasts carry different extras: LOADED and SAVED carry the file name, while
     * EXPANDED carries the playlist id.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * NOT_LOADED carries the status name and the file name. ERROR carries the status name, plus
     * the file name and the playlist id when each is non-null.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.ERROR";

	static final String STATUS_PARAM_NAME = "com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS";
    static final String FILENAME_PARAM_NAME = "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME";

    private static final String PLAYLIST_ID_PARAM_NAME = "com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * CANCEL is acted on in onStartCommand. LOAD, EXPAND and SAVE are queued to onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.action.CANCEL";

	/**
	 * Resource ids of the string arrays read during an expand. A missing extra reads as 0.
	 */
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * If this extra is absent, the load uses 24 * 3600 * 1000 = 86,400,000 ms. A value of 0 or
	 * less turns the age check off.
	 */
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true in this code, so after one cancel every later cancel check in this
     * service instance sees it.
     */
    private volatile boolean cancelled;

	/**
	 * Each load, save or expand replaces these references, so a cancel always targets the most
	 * recently started operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance and other classes can read it through
     * getCurrentPlaylist without a reference to the service.
     */
    private static Playlist currentPlaylist;

    public Podcast28562_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast28562_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This method runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (null!=intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null!=loader) {
                    // The loader is cancelled by setting its state field directly, whereas the
                    // expander is cancelled through its cancel method.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (null!=expander) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader again only if
                // it is still running or pending.
                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass, so it is also queued for
        // onHandleIntent, where none of its branches match.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save is never interrupted. A load is cancelled here, and an expand in progress is
        // cancelled whatever the status.
        if (PlaylistStatus.SAVING != status) {
            // cancel loading if in progress, but never interrupt a save
            if (null!=loader) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // cancel expanding if in progress
        if (null!=expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(FILENAME_PARAM_NAME);
                // Example of the age check: with the default limit, a file modified 25 hours ago
                // is 90,000,000 ms old, so it counts as stale.
                long maxAgeMillisec = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 3600L * 1000L);
                // A null or empty file name skips the loader and reports ERROR_LOADING.
                if (null!=fileName && !"".equals(fileName)) {
                    Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisec);
                    // The cancel check comes after the load, so a cancel that arrives mid-load is
                    // reported as CANCELLED_LOADING, overriding any status loadPlaylist set.
                    if (cancelled || (null!=loader && loader.isCancelled()) || (null!=expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // When loadPlaylist returns a playlist, it has already set the status to
                        // FRESH.
                        if (null!=newPlaylist) {
                            // only replace current playlist if the load was successful
                            if (null!=newPlaylist) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The new playlist is stored before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(newPlaylist);
                                broadcast.putExtra(FILENAME_PARAM_NAME, fileName);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name lets receivers tell the reason apart, since a null
                            // result can mean STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(STATUS_PARAM_NAME, status.name());
                            broadcast.putExtra(FILENAME_PARAM_NAME, fileName);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                String playlistId = null;
                // Expanding works on the current playlist. If there is none, ERROR_EXPANDING is
                // reported with neither a file name nor an id.
                Playlist playlist = getCurrentPlaylist();
                if (null!=playlist) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String fileName = intent.getStringExtra(FILENAME_PARAM_NAME);
                    // Only an empty name blocks the save. A null file name still passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A cancel that came in before this point is reported here, and no expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                    } else if (null!=playlist) {
                        Resources resources = getResources();
                        if (null!=resources) {
                            // The expander copies the playlist's identity and metadata, and expand
                            // fills in tracks from four parallel resource string arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            expander.className = playlist.className;
                            if (null!=expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                // if we couldn't make the expander then bail out
                                newPlaylist = null;
                            }
                        } else {
                            // if we couldn't get resources then bail out
                            newPlaylist = null;
                        }
                    }
                    // The outcome checks run in this order: a cancel already reported, then an
                    // expander cancelled mid-run, then success, and anything else is
                    // ERROR_EXPANDING.
                    if (PlaylistStatus.CANCELLED_EXPANDING == status) {
                        // the cancel was already reported before building the expander
                    } else if (null!=expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null!=newPlaylist) {
                        // only replace current playlist if the expand was successful
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null!=newPlaylist) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcast.putExtra(PLAYLIST_ID_PARAM_NAME, newPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set to SAVING before the null checks in savePlaylist, so onDestroy
                // will not cancel the loader during a save request.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(FILENAME_PARAM_NAME);
                savePlaylist(getCurrentPlaylist(), fileName);
            }


        }
    }

    /**
     * These accessors are unsynchronized static reads and writes, shared by the worker thread and
     * any other caller.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
        Playlist result = null;

        // A fresh loader is stored in the field so that onStartCommand or onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (null!=loader) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillisec = now - loader.lastModified;
                    // A negative age, meaning a modification time in the future, also counts as
                    // stale. A stale file is never read, and the method returns null.
                    if (maxAgeMillisec > 0 && (fileAgeMillisec < 0 || fileAgeMillisec > maxAgeMillisec)) {
                        // file is older than max age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    // if load was cancelled or errored out then we return null playlist so too bail
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    result = null;
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                result = null;
            }
        }
        return result;
    }

    /**
     * Success returns early. A null playlist, a null or empty name, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (null!=playlist && null!=fileName && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel targets this saver, but onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null!=loader) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(FILENAME_PARAM_NAME, fileName);
                    sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        android.content.SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (null!=prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null!=editor) {
                editor.putString(STATUS_PREFS_KEY_STATUS, newStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Because the preferences file name is
     * fixed, any ContextWrapper in the app can call this.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (null!=prefs && prefs.contains(STATUS_PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Sends the status current at the moment of the call, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_PARAM_NAME, status.name());
        if (null!=filename) {
            broadcast.putExtra(FILENAME_PARAM_NAME, filename);
        }
        if (null!=playlistId) {
            broadcast.putExtra(PLAYLIST_ID_PARAM_NAME, playlistId);
        }
        sendBroadcast(broadcast);
    }

}
