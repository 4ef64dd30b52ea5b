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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. It reports
 * each outcome by broadcast and mirrors its status into shared preferences so other components can
 * query it statically.
 */
public class Podcast28566_PlaylistManager extends IntentService {

	public Podcast28566_PlaylistManager () {
		super("Podcast28566_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	
	/**
	 * Shared across instances. It is the template for EXPAND and the source for SAVE, and is
	 * replaced before each LOADED or EXPANDED broadcast.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * Volatile because onStartCommand on the main thread and onDestroy cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set only by CANCEL and never cleared, so later intents handled by this instance also end as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast28566_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns true if we are currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if we are currently loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return 
				(status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * Returns true if we are currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return 
				(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * Reads the last status written by any instance, or UNKNOWN if none was stored. valueOf needs
	 * the stored value to be an enum constant name, which setStatus always writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Request the settings
		SharedPreferences prefs = 
				c.getSharedPreferences(
						"com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager", 
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString(
								"STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit() writes synchronously, so a getStatus call right after sees the new value. The field
	 * copy feeds broadcastError and onDestroy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
				getSharedPreferences(
						"com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager", 
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isRunning() || storage.isPending())) {
				storage.state = Playlist.PlaylistLoader.State.CANCELLED;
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
			if ("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME");
				final long maxAge = 
						intent.getLongExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS", 
								86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Results are broadcast only if no cancel was flagged on the manager, the
					// loader or the expander.
					if (!cancelled && ((storage == null) || !storage.isCancelled()) 
							&& ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							// We were able to load the playlist from the 
							// cached file. Store it as our Current Playlist
							// for quick access.
			            	if (playlist != null) {
	                			Intent loadedIntent = new Intent();
	            				loadedIntent.setAction(
	            						"com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            				loadedIntent.addCategory(
	            						Intent.CATEGORY_DEFAULT);
	            				// Assigned before sendBroadcast so receivers calling
	            				// getCurrentPlaylist get this playlist. Status stays FRESH from
	            				// loadPlaylist.
	            				currentPlaylist = playlist;
	            				// Send along the filename of the playlist 
	            				// which was loaded
	            				loadedIntent.putExtra(
	            						"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", 
	            						filename);
	            				sendBroadcast(loadedIntent);
			            	}
						} else {
							// The playlist could not be loaded. Send the 
							// intent with the status
                			Intent notLoadedIntent = new Intent();
                			// STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND,
                			// ERROR_LOADING, or still LOADING if the loader ended cancelled.
                			notLoadedIntent.setAction(
                    				"com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                			notLoadedIntent.addCategory(
                    				Intent.CATEGORY_DEFAULT);
                			// Let the caller know the reason the playlist 
                			// was not loaded
                			notLoadedIntent.putExtra(
                    				"com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS", 
                    				status.name());                			
                			notLoadedIntent.putExtra(
                    				"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", 
                    				filename);
                			sendBroadcast(notLoadedIntent);
						}
					} else {
						// Loading was cancelled. Set the status and
						// send a broadcast to notify the caller
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
				} else {
					// No filename specified. Nothing we can do. Set 
					// the status and send the error broadcast to 
					// notify the caller
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is the template; without one the ERROR_EXPANDING branch
				// below runs.
				final Playlist template = currentPlaylist;
				String id = null;
				if (template != null) {
					id = template.id;
					// All four resource ids must be supplied, since the default 0 is not a valid
					// resource id.
					final int filesResId = 
							intent.getIntExtra(
									"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID", 
									0);
					final int titlesResId = 
							intent.getIntExtra(
									"com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID", 
									0);
					final int descriptionsResId = 
							intent.getIntExtra(
									"com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
									0);
					final int trackTypesResId = 
							intent.getIntExtra(
									"com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
									0);
					final String filename = 
							intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME");
					// Only an empty string is excluded here. A null filename still reaches
					// savePlaylist, which answers with ERROR_SAVING.
					boolean saveWhenDone = 
							!"".equals(filename) &&
							     intent.getBooleanExtra(
							    		 "com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
							    		 false);
					
					// Check if we were cancelled before starting the expansion
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					} else if (template != null) {
						final Resources r = getResources();
						if (r != null) {
							expander = 
									new Playlist.PlaylistExpander(
											template.id, 
											template.title);
							expander.className = template.className;
							if (expander != null) {
								final String[] filenames = 
										r.getStringArray(filesResId);
								final String[] titles = 
										r.getStringArray(titlesResId);
								final String[] descriptions = 
										r.getStringArray(descriptionsResId);
								final String[] trackTypes = 
										r.getStringArray(trackTypesResId);
								// Prefixes and count come from the template and must be set before
								// expandItems runs.
								expander.idPrefix = template.idPrefix;
								expander.titlePrefix = template.titlePrefix;
								expander.fileNamePrefix = template.fileNamePrefix;
								expander.count = template.count;
								playlist = 
										expander
										.expand(
												filenames, 
												titles, 
												descriptions, 
												trackTypes)
										.build();
							}
						}
					}
					if (expander != null &&
							expander.isCancelled()) {
						// The expander may have been cancelled from 
						// onStartCommand while it was running
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// We were able to expand the playlist 
						// from the template. Store it as our
            			// Current Playlist for quick access. 
			            if (playlist != null) {
	                		Intent expandedIntent = new Intent();
	            			expandedIntent.setAction(
	            					"com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            			expandedIntent.addCategory(
	            					Intent.CATEGORY_DEFAULT);
            				currentPlaylist = playlist;
            				// Send along the ID of the playlist
	            			expandedIntent.putExtra(
	            					"com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID", 
	            					playlist.id);
	            			sendBroadcast(expandedIntent);
			            }
						
						// Saving runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and to SAVED or ERROR_SAVING.
						if (saveWhenDone) {
							savePlaylist(playlist, filename);
						}
					} else {
						// We were unable to expand the playlist
						// from the template. Set the status and 
						// send the error broadcast to notify 
						// the caller
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// No template (current playlist) to expand. 
					// Nothing we can do. Set the status and 
					// send the error broadcast to notify the 
					// caller
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.action.SAVE".equals(action)) {
				// Set first so onDestroy does not cancel the save.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist, 
						intent.getStringExtra(
								"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * intent is still in onHandleIntent. Every intent, CANCEL included, is still passed on to the
	 * queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel the load or expand, marking the manager as 
				// cancelled to ensure that we don't continue on with
				// whatever we were doing
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the stored playlist only when it is fresh enough. Otherwise it returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		// Load the stored playlist file. Check whether it is stale; 
		// if not, read the playlist from the file
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() &&
					!storage.hasFailed()) { 
					long age = now - storage.lastModified;
					// A maxAge of zero or less disables the check, and a future modification time
					// (age < 0) counts as stale. Example: maxAge 86,400,000 and a file written 25
					// hours ago gives age 90,000,000, so STALE.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The file is fresh enough, or no maximum 
						// age was given
						result = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// No file found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
            	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
	 * IOException ends with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
			filename != null && 
			!"".equals(filename)) {
			// Set the status before starting the save
			setStatus(PlaylistStatus.SAVING);
        	storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
            	return;
            }
            try {
            	storage.save(
                	this,
                	filename);
                setStatus(PlaylistStatus.SAVED);
                Intent writeCompleteIntent = new Intent();
                writeCompleteIntent.setAction(
                		"com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.PLAYLIST_SAVED");
                writeCompleteIntent.addCategory(
                		Intent.CATEGORY_DEFAULT);
                writeCompleteIntent.putExtra(
                		"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", 
                		filename);
            	sendBroadcast(writeCompleteIntent);
            	// Returning here keeps the shared error path below for failures only.
            	return;
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Reports the current status field, so callers set the failure status first. A null filename
	 * or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(
				"com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			errorIntent.putExtra(
					"com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", 
					filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					"com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
