/*
 * Runs playlist work queued as intents on one background thread. LOAD reads a stored playlist,
 * EXPAND builds a new playlist from the current one plus string-array resources, and SAVE writes
 * the current playlist to a file. The loaded or expanded playlist is kept in a static field that
 * EXPAND, SAVE and other classes read, so EXPAND and SAVE depend on an earlier successful LOAD or
 * a call to setCurrentPlaylist. Every step records its status both in a volatile field and in
 * shared preferences, where the static query methods read it, and every outcome is sent as a
 * broadcast. CANCEL is acted on in onStartCommand, ahead of the queue, by setting a flag and
 * cancelling the running loader or expander.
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

public class Podcast28565_PlaylistManager extends IntentService {
	/**
	 * Held statically, so it outlives each service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist; within onHandleIntent it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in memory as well as in preferences, so broadcastError and the not-loaded broadcast can
	 * attach the latest status without reading preferences back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, whether it is loading or saving, so onStartCommand and
	 * onDestroy can cancel it from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Podcast28565_PlaylistManager() {
		super("Podcast28565_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from the given file. Returns null when the stored
	 * playlist is older than maxAgeInMillis or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		try {
			// The time is taken before the load, so the age is measured from the start of loading
			// rather than from after the file is read.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled load returns null without changing the status, so the caller reports
			// the cancellation; a failed load sets ERROR_LOADING.
			if (playlistLoader.isCancelled())
				return null;
			if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example with the default limit of 86400000 ms: a file last modified 25 hours ago has
			// an age of 90000000, which exceeds the limit, so the status becomes STALE and null is
			// returned without reading the contents.
			long age = now - playlistLoader.lastModified;
			// A maxAgeInMillis of zero or less turns the age check off; a modification time in the future
			// gives a negative age and counts as stale.
			if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than as a loading error, so the
			// caller can tell the two apart through the status extra.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the last status persisted in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Defaults to UNKNOWN when nothing has been persisted yet; the stored string must be a
		// PlaylistStatus name, or valueOf throws IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preference file and key as setStatus, so any context in the app can see
		// the state the service last wrote.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev245803.app709825.Podcast28565.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty file name fails before any loader is created; when
		// the name is null, the error broadcast carries no FILENAME extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader, which does the writing; keeping it in
		// playlistLoader makes it visible to onDestroy, which skips cancelling it while the status
		// is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			// SAVED is recorded before the broadcast, so receivers that query getStatus see the
			// final state.
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent
					.setAction("com.mivorio.dev245803.app709825.Podcast28565.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent
					.putExtra(
							"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME",
							filename);
			sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the status in memory and persists it to the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev245803.app709825.Podcast28565.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously on this worker thread, so the new status is in the
				// preferences before any broadcast that follows is sent.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error carrying the current status.
	 * 
	 * @param filename
	 *            the file concerned, or null
	 * @param playlistId
	 *            the playlist concerned, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent
				.setAction("com.mivorio.dev245803.app709825.Podcast28565.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so every caller sets the status first; the kind
		// of error is carried only by that extra.
		errorIntent.putExtra(
				"com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			errorIntent
					.putExtra(
							"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME",
							filename);
		if (playlistId != null)
			errorIntent
					.putExtra(
							"com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component that has no reference to the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled by setting its state, unless the status is
		// SAVING, so a save in progress is left to finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader
						.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// A null intent is ignored without touching the status.
		if (workIntent == null)
			return;
		String action = workIntent.getAction();

		// Is the action LOAD
		if ("com.mivorio.dev245803.app709825.Podcast28565.PlaylistManager.action.LOAD".equals(action)) {
			Playlist playlist = null;
			setStatus(PlaylistStatus.LOADING);
			String filename = workIntent
					.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME");
			// Defaults to one day, 86400000 ms; a value of zero or less passed here turns off the
			// age check in loadPlaylist.
			long ttlInMillis = workIntent
					.getLongExtra(
							"com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000 /* 24L * 60L * 60L * 1000L */);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, ttlInMillis);
				// Cancellation is checked before the result because a cancelled loader makes
				// loadPlaylist return null, and that case must be reported as CANCELLED_LOADING
				// rather than as not loaded.
				if (cancelled
						|| (playlistLoader != null && (playlistLoader.isCancelled()))
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent
								.setAction("com.mivorio.dev245803.app709825.Podcast28565.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist; a stale, missing or
						// failed load leaves the previous one in place.
						currentPlaylist = playlist;
						playlistLoadedIntent
								.putExtra(
										"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(playlistLoadedIntent);
					}
				} else {
					// Reached for STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra, set inside
					// loadPlaylist, tells which one.
					Intent errorIntent = new Intent();
					errorIntent
							.setAction("com.mivorio.dev245803.app709825.Podcast28565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent
							.putExtra(
									"com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS",
									status.name());
					errorIntent
							.putExtra(
									"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(errorIntent);
				}
			}

		}
		// Is the action EXPAND
		else if ("com.mivorio.dev245803.app709825.Podcast28565.PlaylistManager.action.EXPAND".equals(action)) {
			Resources resources;
			Playlist playlist = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the shared current playlist, so an EXPAND with nothing loaded
			// fails at once with ERROR_EXPANDING and an error broadcast that carries no file name
			// or playlist id.
			Playlist parentPlaylist = currentPlaylist;
			String parentPLaylistId;
			if (parentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
			} else {
				parentPLaylistId = parentPlaylist.id;
				// The four arrays are read by resource id, so each extra needs a valid
				// string-array id; the 0 default applies only when an extra is absent.
				int filesResId = workIntent
						.getIntExtra(
								"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID",
								0);
				int titlesResId = workIntent.getIntExtra(
						"com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = workIntent
						.getIntExtra(
								"com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypesResId = workIntent
						.getIntExtra(
								"com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				String toFilename = workIntent
						.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME");
				// An empty target name turns saving off, but a null name does not, so a requested
				// save with no FILENAME extra ends in ERROR_SAVING from savePlaylist.
				boolean saveAfterExpanding = "".equals(toFilename) ? false
						: workIntent
								.getBooleanExtra(
										"com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
				// A cancel received before expansion starts is reported here, and the !cancelled
				// test further down prevents a second error broadcast for the same case.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, parentPlaylist.id);
				} else {
					if (parentPlaylist != null
							&& (resources = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								parentPlaylist.id, parentPlaylist.title);
						playlistExpander.className = parentPlaylist.className;
						if (playlistExpander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// carry the parent's details over to the expanded playlist
							playlistExpander.description = parentPlaylist.description;
							playlistExpander.link = parentPlaylist.link;
							playlistExpander.imageUrl = parentPlaylist.imageUrl;
							playlistExpander.author = parentPlaylist.author;
							// The expander already holds the parent's id, title, class name and
							// copied details when the four arrays are passed to expand.
							playlist = playlistExpander
									.expand(files, titles, descriptions,
											trackTypes).build();
						} else
							playlist = null;
					}
				}
				// Checked before the result, so a cancel that arrives while expand runs is
				// reported as CANCELLED_EXPANDING even if a playlist was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, parentPLaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent
								.setAction("com.mivorio.dev245803.app709825.Podcast28565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the parent as the current one, so later
						// SAVE actions write the expanded version.
						currentPlaylist = playlist;
						playlistExpandedIntent
								.putExtra(
										"com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						sendBroadcast(playlistExpandedIntent);
					}
					// Saving runs on the same worker thread right after the expanded broadcast,
					// moving the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, toFilename);
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, parentPLaylistId);
				}
			}

		}
		// Is the action SAVE
		else if ("com.mivorio.dev245803.app709825.Podcast28565.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is set here and again in savePlaylist; with a null current playlist or a
			// missing name, the status goes straight on to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = workIntent
					.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		}
		// Is the action CANCEL
		else if ("com.mivorio.dev245803.app709825.Podcast28565.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent joins the queue, so a
			// CANCEL takes effect on work already running instead of waiting behind it.
			if ("com.mivorio.dev245803.app709825.Podcast28565.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent still passes to the superclass and is queued, where onHandleIntent
		// treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
