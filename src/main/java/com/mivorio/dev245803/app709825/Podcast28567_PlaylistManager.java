/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast carrying a filename, a
 * status name or a playlist id. The loaded or expanded playlist is kept in the static
 * currentPlaylist rather than in the broadcast, so receivers fetch it with getCurrentPlaylist. An
 * expand or save works on whatever a prior load or setCurrentPlaylist left there. Every status
 * change goes through setStatus, which also writes it to private SharedPreferences so the static
 * getStatus helpers can read it from other components, even after the service has stopped. A
 * cancel request is acted on in onStartCommand on the main thread, which flips flags on the loader
 * and expander that the worker checks after each step.
 */
package com.mivorio.dev245803.app709825;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A manager for loading, expanding and saving playlists
 */
public class Podcast28567_PlaylistManager extends IntentService {

    /**
     * Loader of the current load or save, replaced on each call; volatile because onStartCommand
     * and onDestroy read it on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and cleared nowhere here, so once true, every later LOAD this
     * instance handles ends as CANCELLED_LOADING, and every later EXPAND with a current playlist
     * ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts read
     * it for STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_NAME="com.mivorio.dev245803.app709825.Podcast28567.PlaylistManager";
    private static final String STATUS_PREF_KEY="STATUS";


    public Podcast28567_PlaylistManager() {
        super("Podcast28567_PlaylistManager");
    }

    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish: the loader is marked cancelled only when the status is
        // not SAVING, so only a load gets cut short here.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String cancel = intent.getAction();
            // Handled here, before super queues the intent, because onHandleIntent processes
            // intents one at a time and would only see a CANCEL after the running job finished;
            // the queued copy is then ignored there.
            if(CANCEL_ACTION.equals(cancel)) {
                cancelled = true;
                if(store!=null) {
                    store.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(expander!=null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader ends up
     * cancelled or failed after opening. A maxAge of zero or less turns off the age check. A
     * negative age (timestamp in the future) counts as stale. Example: with maxAge 86,400,000 ms
     * (one day), a file modified 25 hours ago has age 90,000,000, so it is STALE and is not read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p=null;

        // Published in the volatile field before load starts, so a cancel arriving during the load
        // can mark it.
        store = new Playlist.PlaylistLoader();

        if(store!=null) {
            try {
                // Taken before load, so the time spent loading is not counted into the age.
                long nowTime=System.currentTimeMillis();

                store.load(this, filename);
                if(!store.isCancelled() && !store.hasFailed()) {
                    long age=nowTime- store.lastModified;
                    if(maxAge>0L && (age<0L || age>maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p= store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if(store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors;
     * written by successful loads and expands and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Saves p under filename and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
     * null or empty filename, or an IOException from save all end as ERROR_SAVING plus an error
     * broadcast, which carries the filename only if it is non-null.
     */
    private void savePlaylist(Playlist p, String filename) {
        if(p!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store=new Playlist.PlaylistLoader(p);
            if(store==null) {
                return;
            }
            try {
                if(false) {
                    throw new IOException();
                }
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // If we were successful, broadcast that the playlist was saved
                Intent i = new Intent();
                i.setAction(PLAYLIST_SAVED_ACTION);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(FILENAME_EXTRA, filename);
                this.sendBroadcast(i);

                // We are done
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Otherwise, broadcast error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs=getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs!=null) {
            SharedPreferences.Editor edit=prefs.edit();
            if(edit!=null) {
                edit.putString(STATUS_PREF_KEY, s.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast sent after this call, and getStatus in a receiver sees it.
                edit.commit();
            }
        }
    }
    /**
     * STATUS_EXTRA takes the current status, so callers must set the failure status first; a null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_MANAGER_ERROR_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        if(filename!=null) {
            i.putExtra(FILENAME_EXTRA, filename);
        }
        if(id!=null) {
            i.putExtra(PLAYLIST_ID_EXTRA, id);
        }
        this.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String act=intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(act)) {
                setStatus(PlaylistStatus.LOADING);
                String filename=intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to one day when the extra is missing; a sender passing zero or less
                // turns the age check off in loadPlaylist.
                long maxAge=intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
                // The intent was populated properly
                if(filename!=null && !"".equals(filename)) {
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is dropped if a cancel arrived meanwhile.
                    Playlist p=loadPlaylist(filename, maxAge);
                    // The load was cancelled, nothing more to do
                    if(cancelled || (store!=null && store.isCancelled())
                            || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(p!=null) {
                        if(p!=null) {
                            // If we were successful, broadcast new playlist
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_UPDATES_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist gets this playlist; the status stays FRESH as set
                            // by loadPlaylist.
                            currentPlaylist=p;
                            i.putExtra(FILENAME_EXTRA, filename);
                            this.sendBroadcast(i);
                        }
                    }
                    else {
                        // STATUS_EXTRA gives the reason: NOT_FOUND, STALE or ERROR_LOADING, or
                        // still LOADING if the loader was cancelled before reading.
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(STATUS_EXTRA, status.name());
                        i.putExtra(FILENAME_EXTRA, filename);
                        this.sendBroadcast(i);
                    }
                }
                // Otherwise, broadcast error
                else {
                    // Reached for a null or empty filename; the error broadcast includes the
                    // filename only when it is non-null, so an empty string is still sent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_PLAYLIST_ACTION.equals(act)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p=null;
                // Read once into a local, so a setCurrentPlaylist call from another thread during
                // the expand cannot switch the source; currentId is kept for error reports.
                Playlist current=currentPlaylist;
                if(current!=null) {
                    String currentId=current.id;

                    // Each extra is a resource id that is resolved to a string array below, with 0
                    // when the extra is absent.
                    int filesResId=intent.getIntExtra(FILES_RES_EXTRA, 0);
                    int titlesResId=intent.getIntExtra(TITLES_RES_EXTRA, 0);
                    int descrResId=intent.getIntExtra(DESCRIPTIONS_RES_EXTRA, 0);
                    int typesResId=intent.getIntExtra(TRACK_TYPES_RES_EXTRA, 0);

                    String filename=intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename turns saving off, but a null one does not, since
                    // "".equals(null) is false. So SAVE_EXTRA true with no filename ends in
                    // ERROR_SAVING from savePlaylist.
                    boolean save=!"".equals(filename) && intent.getBooleanExtra(SAVE_EXTRA, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null) {
                        Resources rsrc=getResources();
                        if (rsrc != null) {
                            // A new expander is created for each request and stored in the
                            // volatile field, so onStartCommand or onDestroy can cancel it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            expander.className = current.className;
                            if (expander != null) {
                                String[] files = rsrc.getStringArray(filesResId);
                                String[] titles = rsrc.getStringArray(titlesResId);
                                String[] descrs = rsrc.getStringArray(descrResId);
                                String[] types = rsrc.getStringArray(typesResId);

                                expander.rootPath=current.rootPath;
                                expander.prefix=current.prefix;
                                expander.extension=current.extension;
                                expander.fileSuffix=current.fileSuffix;

                                // Runs on the worker thread; a cancel() from the main thread can end
                                // it early, which is checked next.
                                p = expander.expand(files, titles, descrs, types).build();
                            }
                        }
                    }
                    // A cancelled expander means it was stopped, so any result is dropped; the
                    // error carries the id captured before expanding.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported as cancelled before expanding
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    } else if (p!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                            // If we were successful, broadcast new playlist
                        if(p!=null) {
                            Intent i = new Intent();
                            i.setAction(EXPANDED_PLAYLIST_UPDATES_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // which carries only its id, so receivers fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist=p;
                            i.putExtra(PLAYLIST_ID_EXTRA, p.id);
                            this.sendBroadcast(i);
                        }
                        // Now save, if we should
                        if(save) {
                            // Runs after the EXPANDED broadcast and moves the status on to SAVING,
                            // then to SAVED or ERROR_SAVING.
                            savePlaylist(p, filename);
                        }
                    }
                    else {
                        // p is null without a cancel here, for example when getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                }
                else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_PLAYLIST_ACTION.equals(act)) {
                // Saves whatever currentPlaylist holds at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist toSave=currentPlaylist;
                String filename=intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(toSave, filename);
            }
            else if (CANCEL_ACTION.equals(act)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private static final String PACKAGE_BASE="com.mivorio.dev245803.app709825.Podcast28567.PlaylistManager";
    /**
     * Request actions matched by onHandleIntent; CANCEL is also matched by onStartCommand.
     */
    private static final String LOAD_PLAYLIST_ACTION= PACKAGE_BASE + ".action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION= PACKAGE_BASE + ".action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION= PACKAGE_BASE + ".action.SAVE";
    private static final String CANCEL_ACTION= PACKAGE_BASE + ".action.CANCEL";

    private static final String EXTRA_BASE_CONST = "com.mivorio.dev245803.app709825.PlaylistManager.extra.";
    private static final String FILENAME_EXTRA=EXTRA_BASE_CONST + "FILENAME";
    private static final String STATUS_EXTRA=EXTRA_BASE_CONST + "STATUS";
    private static final String PLAYLIST_ID_EXTRA=EXTRA_BASE_CONST + "PLAYLIST_ID";
    private static final String MAX_AGE_EXTRA=EXTRA_BASE_CONST + "MAX_AGE_MILLISECS";
    private static final String SAVE_EXTRA=EXTRA_BASE_CONST + "SAVE_AFTER_EXPANDING";
    // These are only resIds, and are converted to String[] on this side
    private static final String FILES_RES_EXTRA=EXTRA_BASE_CONST + "FILES_RES_ID";
    private static final String TITLES_RES_EXTRA=EXTRA_BASE_CONST + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_EXTRA=EXTRA_BASE_CONST + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_EXTRA=EXTRA_BASE_CONST + "TRACK_TYPES_RES_ID";


    // PlaylistStatus broadcast intent filter
    public static final String PLAYLIST_MANAGER_BASE =
            "com.mivorio.dev245803.app709825.Podcast28567.PlaylistManager.";
    /**
     * Each is sent with CATEGORY_DEFAULT, so a receiver's filter must list that category to match.
     */
    public static final String PLAYLIST_UPDATES_ACTION = PLAYLIST_MANAGER_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED_ACTION = PLAYLIST_MANAGER_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String EXPANDED_PLAYLIST_UPDATES_ACTION = PLAYLIST_MANAGER_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_MANAGER_ERROR_ACTION = PLAYLIST_MANAGER_BASE + "broadcast.ERROR";
    public static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLIST_MANAGER_BASE + "broadcast.PLAYLIST_NOT_LOADED";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Lets other code seed the playlist that EXPAND and SAVE requests work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist=p;
    }
    /**
     * Reads the persisted status rather than the service's field, so it works from any component
     * and returns UNKNOWN when nothing has been stored. setStatus stores name(), which valueOf
     * maps back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus s=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs=ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs!=null && prefs.contains(STATUS_PREF_KEY)) {
            s=PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus s=getStatus(ctx);

        return (s==PlaylistStatus.EXPANDING);
    }
    /**
     * These report only the last stored status; nothing here resets it when the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s=getStatus(ctx);

        return (s==PlaylistStatus.LOADING || s==PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s=getStatus(ctx);

        return (s==PlaylistStatus.SAVING || s==PlaylistStatus.EXPANDING);
    }
}
