/*
 * Runs playlist load, expand and save requests from intents one at a time on the IntentService
 * worker thread, and reports each outcome by a broadcast in the default category. A cancel request
 * is caught in onStartCommand on the main thread, which sets the volatile cancelled flag and
 * cancels the loader or expander the worker may be using. Each status change goes through
 * setStatus, which keeps the in-memory status and a SharedPreferences copy in step, so the static
 * status checks can read it from any context. The playlist produced by a load or expand is kept in
 * the static currentPlaylist, which expand and save read, so one of those (or setCurrentPlaylist)
 * must come first.
 */
package com.mivorio.dev245803.app709825;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28559_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_FAILED = "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	/**
	 * 24 hours (24 × 60 × 60 × 1000 ms), used by LOAD when the intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long MAX_AGE_DEFAULT_MILLISECS = 86400000L;

	/**
	 * Preference file and key that hold the status name, written by setStatus and read by
	 * getStatus.
	 */
	private static final String PLAYLISTMANAGER_PREFERENCE_STORE = "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager";
	private static final String PLAYLISTMANAGER_STATUS_KEY = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance: IntentService stops itself once its
	 * queue is empty, and a later intent gets a new instance that still sees this value.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy, on the
	 * main thread, read it to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a CANCEL in onStartCommand; nothing in this class resets it, so it holds for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last status passed to setStatus; broadcasts read it for EXTRA_STATUS, and onDestroy reads it
	 * to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Podcast28559_PlaylistManager() {
		super("Podcast28559_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;	
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh; any other outcome returns null and
	 * leaves a status for the caller to report. With the default max age of 86400000 ms, a file
	 * modified 2 hours ago has age 7200000 and is read (FRESH); one modified 30 hours ago has age
	 * 108000000 and gives STALE without being read. A maxAge of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		
		// Stored in the field before loading starts so a CANCEL arriving on the main thread can
		// mark this loader cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from when the request started rather
				// than when loading ended.
				long currentDate = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader ends failed or cancelled, nothing is built. A failure sets
				// ERROR_LOADING; on a cancel the status set by the caller stays.
				if (!loader.hasFailed() && !loader.isCancelled()) {
                    long age = currentDate - loader.lastModified;
					// A negative age, meaning a modification time later than now, fails the range
					// check and counts as STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
					
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so it works from any context with
	 * no service running; an absent key gives UNKNOWN. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PLAYLISTMANAGER_PREFERENCE_STORE, MODE_PRIVATE);
		if (settings != null && settings.contains(PLAYLISTMANAGER_STATUS_KEY)) {
			String statusString = settings.getString(PLAYLISTMANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;		
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;	
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the
	 * filename on success. A null playlist, a null or empty filename or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast; the return after the success broadcast is
	 * what keeps that tail from running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field; while the status is SAVING, onDestroy leaves this
				// loader alone, though a CANCEL in onStartCommand still marks it cancelled.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
					    loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_SAVED);
						i.addCategory(CATEGORY_DEFAULT);
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
						return;
						
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * Updates the field first, then commits synchronously, so the new value is stored before any
	 * broadcast that follows and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences settings = getSharedPreferences(PLAYLISTMANAGER_PREFERENCE_STORE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLISTMANAGER_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends ACTION_FAILED with the current status name, so callers set the failure status before
	 * calling; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_FAILED);
		i.addCategory(CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);		
	}
	
	/**
	 * These checks read the persisted status through getStatus, so other components can ask
	 * without holding a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}		
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		}		
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		}		
		return false;
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }	

	/**
	 * On shutdown, a running or pending loader is marked cancelled through its state field unless
	 * a save is under way, which lets a save finish; a running or pending expander is cancelled in
	 * every case.
	 */
	@Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {
    	    if (loader != null && (loader.isRunning() || loader.isPending())) {
    		    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	    }
        }
	    if (expander != null && (expander.isRunning() || expander.isPending())) {
		    expander.cancel();
	    }
	
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
                // Set before the extras are read so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra(Podcast28559_PlaylistManager.EXTRA_FILENAME);
			    long maxAge = intent.getLongExtra(Podcast28559_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Podcast28559_PlaylistManager.MAX_AGE_DEFAULT_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // A cancel wins over the result: even a loaded playlist is dropped and
                    // currentPlaylist is left unchanged. An expander cancelled during an earlier
                    // EXPAND in this instance also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					    setStatus(PlaylistStatus.CANCELLED_LOADING);
					    broadcastError(filename, null);
				    }
                    else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(Podcast28559_PlaylistManager.ACTION_PLAYLIST_LOADED);
                                i.addCategory(Podcast28559_PlaylistManager.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = loadedPlaylist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(i);
                            }
                        }
                        else {
                            // EXTRA_STATUS carries what loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist
                            // came back.
                            Intent i = new Intent();
                            i.setAction(Podcast28559_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                            i.addCategory(Podcast28559_PlaylistManager.CATEGORY_DEFAULT);
                            i.putExtra(Podcast28559_PlaylistManager.EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                }
			    else {
				    // A missing or empty filename is reported as ERROR_LOADING without creating a
				    // loader.
				    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);				    
			    }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the current playlist, so a prior LOAD or setCurrentPlaylist is
                // required; with none, the request ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of these extras is a string-array resource id read through Resources
                    // below; a missing one defaults to 0.
                    int files = intent.getIntExtra(Podcast28559_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a missing filename keeps the flag, and
                    // savePlaylist then fails with ERROR_SAVING.
                    boolean saveExpanded = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Checked before expanding so a CANCEL that arrived first skips the work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field before expand runs so onStartCommand and onDestroy
                            // can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            expander.className = playlist.className;
                            if (expander != null) {
                                String[] files_item = resources.getStringArray(files);
                                String[] titles_item = resources.getStringArray(titles);
                                String[] descriptions_item = resources.getStringArray(descriptions);
                                String[] types_item = resources.getStringArray(types);
                                expander.dataDir = playlist.dataDir;
                                expander.baseUrl = playlist.baseUrl;
                                expander.imageUrl = playlist.imageUrl;
                                expander.artUrl = playlist.artUrl;
                                expandedPlaylist = expander.expand(files_item, titles_item, descriptions_item, types_item).build();
                            }
                        }
                    }
                    // Checked again after expanding, since a cancel may arrive during expand; a
                    // cancel discards any result.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(Podcast28559_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Podcast28559_PlaylistManager.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(Podcast28559_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(i);
                        }
                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED first;
                        // savePlaylist then moves the status to SAVING and on to SAVED or
                        // ERROR_SAVING with its own broadcast.
                        if (saveExpanded) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
		    }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even when savePlaylist then rejects a null playlist or empty
                // filename and switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(Podcast28559_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
	}
	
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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }    
}
