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
  * Background service used to load, expand, and save playlists.
  */
public class Podcast28564_PlaylistManager extends IntentService
{
	/** Reference to the currently loaded or newly generated Playlist. */
	private static Playlist currentPlaylist;

	/** A reference to the PlaylistExpander object that expands the current playlist into a full playlist. */
	private volatile Playlist.PlaylistExpander expandTask;

	/** A reference to the PlaylistLoader object that loads or saves the playlist from/to device storage. */
	private volatile Playlist.PlaylistLoader fileTask;

	/** True if and only if the current playlist loading or expanding operation was cancelled by the user. */
	private volatile boolean cancelled;

	/** The current status of the PlaylistManager service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Podcast28564_PlaylistManager()
	{
		// The name passed to IntentService is used as the worker thread's name.
		super("Podcast28564_PlaylistManager");
	}

	/**
	 * Returns a reference to the currently loaded or expanded Playlist object.
	 * @return A reference to the currently loaded or expanded Playlist object.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Load a previously saved playlist from device storage.
	 * @param fileName - name of the local file used to hold the playlist.
	 * @param maxAgeMilliSecs - maximum age of the playlist in milliseconds; if the playlist is older than this,
	 *        it is regarded as stale and not returned.
	 * @return Loaded playlist object.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null)
		{
			try
			{
				// The clock is read before open(), so age is measured from the moment of the
				// request. A file stamped in the future gives a negative age and counts as stale.
				long thisTime = System.currentTimeMillis();
				fileTask.load(this, fileName);
				// If the loader reports cancelled, the status is left as the caller set it
				// (LOADING); if it reports failed, it becomes ERROR_LOADING. Null is returned.
				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					long playlistTime = fileTask.lastModified;
					long age = thisTime - playlistTime;
					// A maxAge of zero or less turns the age check off. Example: maxAge 86400000
					// and age 90000000 gives STALE, and the file is not read.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = fileTask.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (fileTask.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Reads the current playlist-manager status from the shared preferences.
	 * @param context - the context wrapper to access to the shared preferences.
	 * @return The current playlist-manager status (as read from the shared preferences).
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		// The preferences file name and the "STATUS" key must match setStatus. valueOf throws
		// IllegalArgumentException for a stored string that is not a current PlaylistStatus name.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			pStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return pStatus;
	}


	/**
	 * Set the reference to the currently loaded or expanded Playlist object.
	 * @param playlist - reference to the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * Save a newly generated playlist to device storage.  This method broadcasts the PLAYLIST_SAVED message when the
	 * playlist has been saved.
	 * @param playlist - the playlist to save to device storage.
	 * @param fileName - name of the local file used to hold the playlist.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null or empty name never touches storage. It produces ERROR_SAVING and an ERROR
		// broadcast that carries that status.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// SAVING is set before the loader exists, so onDestroy never cancels a save in progress.
		setStatus(PlaylistStatus.SAVING);

		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask == null)
			return;
		try
		{
			fileTask.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);

			// Notify any listeners that this broadcast has occurred.
			Intent bi = new Intent();
			bi.setAction("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			bi.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(bi);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}


	/**
	 * Sets the current playlist-manager status and saves it to the shared preferences.
	 * @param status - the new playlist-manager status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit() writes synchronously. Any receiver of the broadcast that follows sees
				// the new value through readStatus().
				editor.commit();
			}
		}
	}


	/**
	 * Sends the ERROR broadcast message and attaches the current playlist-manager status as an extra.
	 * @param fileName - Playlist filename, attached as an extra in the broadcast message (if not null).
	 * @param playlistId - Playlist ID, attached as an extra in the broadcast message (if not null).
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent bi = new Intent();
		bi.setAction("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever the field holds now, so callers set the error status before
		// calling this.
		bi.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			bi.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			bi.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(bi);
	}


	/**
	 * Whether or not the PlaylistManager thread is currently busy expanding a new playlist.
	 * @return True if the PlaylistManager thread is currently expanding a request, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Whether or not the PlaylistManager thread is currently busy loading or expanding a new playlist.
	 * @return True if the PlaylistManager thread is currently loading or expanding a request, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus pStatus = readStatus(context);
		return (pStatus == PlaylistStatus.LOADING) || (pStatus == PlaylistStatus.EXPANDING);
	}


	/**
	 * Whether or not the PlaylistManager thread is currently busy saving or expanding a new playlist.
	 * @return True if the PlaylistManager thread is currently saving or expanding a request, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus pStatus = readStatus(context);
		return (pStatus == PlaylistStatus.SAVING) || (pStatus == PlaylistStatus.EXPANDING);
	}


	/* ====================================
	 * ===== ANDROID SERVICE OVERRIDE =====
	 * ==================================== */

	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	/**
	 * The file task is cancelled only when it is running or pending and the status is not SAVING,
	 * so saves run to completion. A running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// We have to destroy any playlist file loaders that are currently running.
		if (!((status == PlaylistStatus.SAVING) || (fileTask == null) || (!fileTask.isRunning() && !fileTask.isPending())))
			fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;

		// We have to destroy any expanders that are currently running.
		if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();

		super.onDestroy();
	}


	/**
	 * IntentService handles intents one at a time on its worker thread, so LOAD, EXPAND and SAVE
	 * never overlap. CANCEL also arrives on the main thread through onStartCommand, which is why
	 * the shared fields are volatile.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Based on the value of intent.getAction(), we either Load, Expand, Save, or Cancel the current operation.
		if (intent == null)
			return;
		final String action = intent.getAction();

		Playlist playlist = null;

		// PLAYLIST MANAGER LOAD SERVICE: the intent contains the filename containing the playlist to load, and
	    // the maximum age of the playlist.  If the file exists and the playlist information is less than
		// the maximum age, a PLAYLIST_LOADED broadcast is sent when the playlist has finished loading.
		if ("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME");
			// The default maximum age of 86400000 ms is 24 hours.
			final long maxAge = intent.getLongExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((fileName == null) || ("".equals(fileName)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			playlist = loadPlaylist(fileName, maxAge);
			// Cancellation is checked before the result, so a playlist that finished loading just
			// as CANCEL arrived is not published.
			if (cancelled || ((fileTask != null) && fileTask.isCancelled()) ||
			                 ((expandTask != null) && expandTask.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if (playlist != null)
			{
				// currentPlaylist is assigned before sendBroadcast, so receivers calling
				// getCurrentPlaylist() get the loaded playlist.
				Intent bi = new Intent();
				bi.setAction("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.PLAYLIST_LOADED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);

				// Stash a reference to the loaded Playlist object and broadcast the playlist loaded message.
				currentPlaylist = playlist;
				bi.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(bi);
			}
			else
			{
				Intent bi = new Intent();
				bi.setAction("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				// At this point status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
				bi.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS", status.name());
				bi.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(bi);
			}
		}
		// PLAYLIST MANAGER EXPAND SERVICE: the intent contains the filename containing the playlist to save,
	    // if saving.  A PLAYLIST_EXPANDED broadcast is sent when the playlist has finished expanding.  If the
		// save-after-expanding extra is set, the expanded playlist is then saved to the given file, and a
		// PLAYLIST_SAVED broadcast is sent when (if) the playlist has finished saving.
		else if ("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// This local copy keeps the playlist fixed for the whole expansion, even if
			// setCurrentPlaylist is called concurrently.
			Playlist curPlaylist = currentPlaylist;
			if (curPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = curPlaylist.id;

			// All four array IDs must be supplied. The default 0 is not a valid resource ID, and
			// getStringArray throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descrResId = intent.getIntExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME");
			// An empty file name disables saving. A null name does not, and savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, curPlaylist.id);
				return;
			}
			else if (curPlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					expandTask = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
					expandTask.className = curPlaylist.className;
					if (expandTask != null)
					{
						final String[] filesArray = resources.getStringArray(filesResId);
						final String[] titlesArray = resources.getStringArray(titlesResId);
						final String[] dscrArray = resources.getStringArray(descrResId);
						final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expand = expandTask;
						expand.author = curPlaylist.author;
						expand.album = curPlaylist.album;
						expand.copyright = curPlaylist.copyright;
						expand.imageUrl = curPlaylist.imageUrl;
						playlist = expand.expand(filesArray, titlesArray, dscrArray, trackTypesArray).build();
					}
				}
			}
			// This check comes after expansion, so a CANCEL that arrives mid-expand takes
			// precedence over the result.
			if ((expandTask != null) && expandTask.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// Notify any listeners that this broadcast has occurred.
				if (playlist != null)
				{
					Intent bi = new Intent();
					bi.setAction("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);

					// Stash a reference to the expanded Playlist object.
					currentPlaylist = playlist;
					bi.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(bi);
				}

				// Saving happens after the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED
				// before PLAYLIST_SAVED or ERROR.
				if (saveAfterExpanding)
					savePlaylist(playlist, fileName);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		// PLAYLIST MANAGER SAVE SERVICE: the intent contains the filename to which the current playlist is to be saved.
		// A PLAYLIST_SAVED broadcast is sent when the playlist has finished saving.
		else if ("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.action.SAVE".equals(action))
		{
			// SAVE always writes currentPlaylist. When it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME"));
		}
		// PLAYLIST MANAGER CANCEL SERVICE: the cancellation itself is handled in onStartCommand().
		else if ("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.action.CANCEL".equals(action))
		{
		}
	}

	/**
	 * Handles cancel intents.  All other types of intents are handled in onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here on the main thread because onHandleIntent would only see it after
		// the current work finished. The cancelled flag is never cleared in this instance, so it
		// also affects intents already queued.
		if ((intent != null) && "com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Set our cancelled flag so that we can end up in the correct endgame situation later on.
			cancelled = true;

			// We have to interrupt any playlist file loaders that are currently running.
			if (fileTask != null)
				fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;

			// We have to interrupt any expanders that are currently running.
			if (expandTask != null)
				expandTask.cancel();

			// Finally, stop ourselves.
			stopSelf();
		}

		// The super call queues every intent for onHandleIntent, CANCEL included, where CANCEL
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
