/*
 * Runs playlist work in a background service: each LOAD, EXPAND or SAVE intent is handled in turn
 * by onHandleIntent, which loads a playlist file, builds a fuller playlist from string-array
 * resources, or writes the current playlist back to a file. The playlist in hand is kept in one
 * static field that readers reach through getPlaylist. Each step's PlaylistStatus is held in a
 * field and also written to shared preferences, so other components can poll it through getStatus
 * and the is... helpers. Results go out as broadcasts: one success action per operation, and a
 * single error action that carries the status name. A CANCEL intent is acted on in onStartCommand,
 * where it flags the running loader or expander.
 */
package com.mivorio.dev245803.app709825;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28561_PlaylistManager extends IntentService {
	/**
	 * Actions accepted by onHandleIntent; CANCEL_ACTION is acted on in onStartCommand instead.
	 */
	static final String LOAD_ACTION = 
		"com.mivorio.dev245803.app709825.Podcast28561.PlaylistManager.action.LOAD";
	static final String EXPAND_ACTION = 
		"com.mivorio.dev245803.app709825.Podcast28561.PlaylistManager.action.EXPAND";
	static final String SAVE_ACTION = 
		"com.mivorio.dev245803.app709825.Podcast28561.PlaylistManager.action.SAVE";
	static final String CANCEL_ACTION = 
		"com.mivorio.dev245803.app709825.Podcast28561.PlaylistManager.action.CANCEL";
	/**
	 * Sent for every failure or cancellation of loading, expanding or saving alike; EXTRA_STATUS
	 * tells receivers which one it was.
	 */
	static final String LOAD_ERROR_BROADCAST =
		"com.mivorio.dev245803.app709825.Podcast28561.PlaylistManager.broadcast.ERROR";
	static final String LOAD_SUCCESS_BROADCAST =
		"com.mivorio.dev245803.app709825.Podcast28561.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String LOAD_FAILED_BROADCAST =
		"com.mivorio.dev245803.app709825.Podcast28561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String SAVE_SUCCESS_BROADCAST =
		"com.mivorio.dev245803.app709825.Podcast28561.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String EXPAND_SUCCESS_BROADCAST =
		"com.mivorio.dev245803.app709825.Podcast28561.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Extras are read from incoming intents or put on outgoing broadcasts; the *_RES_ID extras
	 * carry string-array resource ids for EXPAND_ACTION.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = 
		"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS = 
		"com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private shared-preferences file and key under which setStatus stores the status name for
	 * getStatus to read back.
	 */
	static final String SAVED_STATE_FILE = 
		"com.mivorio.dev245803.app709825.Podcast28561.PlaylistManager";
	static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is used
	 * by EXPAND and SAVE in later intents; onHandleIntent replaces it only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the persisted status for this instance; broadcastError and the load-failed broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND intents handled by this
	 * same instance are also reported as cancelled.
	 */
	private volatile boolean cancelled = false;

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Podcast28561_PlaylistManager() {
		super("Podcast28561_PlaylistManager");
	}

	/***
	 * Load the playlist from file
	 * 
	 * @param filespec 			Playlist filename
	 * @param maxAgeMilliSecs	Max age in milliseconds 
	 * @return Returns playlist object
	 */
	private Playlist loadPlaylist(String filespec, long maxAgeMilliSecs) {
		// A playlist is returned only when the file loads without cancel or failure and is young
		// enough; a stale file is never read and yields null with status STALE.
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before load, so the age is measured from when loading began.
				long currentTimeMillis = System.currentTimeMillis();

				playlistLoader.load(this, filespec);

				// On cancel the status is left as the caller set it, on failure it becomes
				// ERROR_LOADING, and null is returned.
				if (!playlistLoader.isCancelled() &&
						!playlistLoader.hasFailed()) {
					// Worked example with the one-day default of 86400000 ms: a file modified
					// 90000000 ms before loading began is STALE, while one modified 3600000 ms
					// before is read and marked FRESH. A lastModified later than the clock gives a
					// negative age, which also counts as STALE.
					long ageInMillis = 
						currentTimeMillis - playlistLoader.lastModified;
					// A non-positive max age means the saved playlist never goes stale
					if (maxAgeMilliSecs > 0 && 
							(ageInMillis < 0 || ageInMillis > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);		            
					} else {
						playlist = playlistLoader.read(this);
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

	/***
	 * Get the current playlist status
	 * 
	 * @param contextWrapper Context wrapper
	 * @return Returns playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned until setStatus has stored a value; valueOf needs the stored text to
		// match a PlaylistStatus constant name exactly.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			contextWrapper.getSharedPreferences(SAVED_STATE_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			playlistStatus = 
				PlaylistStatus.valueOf(
					prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/***
	 * Set the playlist
	 * 
	 * @param playlist Playlist object
	 */
	static void setPlaylist(Playlist playlist) {
		// No check is made, so passing null clears the shared playlist.
		currentPlaylist = playlist;
	}

	/***
	 * Save the playlist
	 * 
	 * @param playlist Playlist object
	 * @param filespec Playlist filename
	 */
	private void savePlaylist(Playlist playlist, String filespec) {
		// A missing playlist or blank filename is reported through the shared error broadcast with
		// status ERROR_SAVING, and nothing is written.
		if (playlist == null || filespec == null || "".equals(filespec)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filespec, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A new loader wraps the playlist for writing; it also replaces any loader from an earlier
		// load, so onDestroy and a cancel act on this one.
		playlistLoader = 
			new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filespec);
				// SAVED is stored before the success broadcast, so receivers that call getStatus
				// see it.
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(SAVE_SUCCESS_BROADCAST);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filespec);
				sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filespec, null);
			}
		}
	}

	/***
	 * Set the playlist status
	 * 
	 * @param playlistStatus Playlist status
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// commit writes synchronously, so the new status is in preferences before this returns and
		// before any broadcast that follows.
		status = playlistStatus;
		SharedPreferences prefs = 
			getSharedPreferences(SAVED_STATE_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/***
	 * Broadcast error
	 * 
	 * @param filename Playlist filename
	 * @param playlistId Playlist ID
	 */
	private void broadcastError(String filename, String playlistId) {
		// The same action is used for every error; receivers tell failures apart by the status
		// field, which each caller sets just before calling.
		Intent errorIntent = new Intent();
		errorIntent.setAction(LOAD_ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/***
	 * Check to see if the playlist is expanding
	 * 
	 * @param contextWrapper Context wrapper
	 * @return Returns true if expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These helpers read from preferences, not the field, so they work without a service
		// instance and reflect the last status stored.
		return(getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/***
	 * Check to see if the playlist is loading or expanding
	 * 
	 * @param contextWrapper Context wrapper
	 * @return Returns true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || 
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	/***
	 * Check to see if the playlist is saving or expanding
	 * 
	 * @param contextWrapper Context wrapper
	 * @return Returns true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || 
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is underway, so a save in
		// progress is not flagged; a busy expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				Playlist playlist = null;
				// LOADING is stored before the filename check so pollers see that the load has
				// started; a blank name then replaces it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = 
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = 
					loadPlaylist(filename, maxAgeMillisecs);

				// The load counts as cancelled if the CANCEL flag is set or if either worker
				// object was marked cancelled, including an expander left over from an earlier
				// EXPAND in this instance.
				if (!cancelled && 
					(playlistLoader == null || !playlistLoader.isCancelled()) &&
					(playlistExpander == null || !playlistExpander.isCancelled())) {
					// A null playlist is reported with whatever status loadPlaylist left, such as
					// STALE or NOT_FOUND, so receivers can tell why.
					if (playlist != null) {
						Intent playlistSuccess = new Intent();
						playlistSuccess.setAction(LOAD_SUCCESS_BROADCAST);
						playlistSuccess.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast goes out, so receivers
						// that call getPlaylist get the new one.
						setPlaylist(playlist);
						playlistSuccess.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistSuccess);
					} else {
						Intent playlistFailed = new Intent();
						playlistFailed.setAction(LOAD_FAILED_BROADCAST);
						playlistFailed.addCategory(Intent.CATEGORY_DEFAULT);
						playlistFailed.putExtra(EXTRA_STATUS, status.name());
						playlistFailed.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistFailed);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// Expansion starts from the playlist in the static field, so a LOAD or a
				// setPlaylist call must come first; with none, ERROR_EXPANDING is broadcast.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Each id must name a string-array resource; the 0 default names none, and
				// Resources.getStringArray throws Resources.NotFoundException for an id it cannot
				// find.
				final int filesResId = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResID =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a filename that is not empty; a null filename
				// still passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean bSaveAfterExpanding =
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (!cancelled) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the id and title, and the other header fields are
						// copied from the current playlist so the built playlist keeps them.
						playlistExpander = 
							new Playlist.PlaylistExpander(playlist.id, playlist.title);
						playlistExpander.className = playlist.className;
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypeResID);
							playlistExpander.description = playlist.description;
							playlistExpander.link = playlist.link;
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							// The four arrays are passed in the order they were read, and expand
							// followed by build produces the new playlist.
							expandedPlaylist =
								playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				// A cancel that arrived during expand wins over any result, so a playlist built
				// while cancelling is not published.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (expandedPlaylist != null) {
					// EXPANDED and the success broadcast come before the optional save, which then
					// moves the status on to SAVING and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent playlistSuccess = new Intent();
						playlistSuccess.setAction(EXPAND_SUCCESS_BROADCAST);
						playlistSuccess.addCategory(Intent.CATEGORY_DEFAULT);
						setPlaylist(expandedPlaylist);
						playlistSuccess.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(playlistSuccess);
					}
					if (bSaveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Reached when the expander did not run, for example when getResources
					// returned null, or when it produced no playlist; the id taken at the start
					// labels the error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// SAVING is stored here and again inside savePlaylist after its checks pass.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel reaches work
		// already running in onHandleIntent instead of waiting behind it in the queue.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf asks the system to stop the service, which leads to onDestroy.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
