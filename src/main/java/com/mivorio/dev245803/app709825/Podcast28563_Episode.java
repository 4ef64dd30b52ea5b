/*
 * Shows one podcast episode from the playlist held by Podcast28563_PlaylistManager and lets the
 * user play, pause, stop, rewind, stream, download, cancel, delete or share it. onStart loads the
 * playlist, binds AudioService and AudioCacheService and registers three broadcast receivers.
 * onStop saves the cache file and undoes those bindings and registrations. The service connections
 * and receivers then feed state back into the views through showEpisode, updateProgressUi,
 * updateStatus and updateOptionsMenu. These methods share playlist, trackIndex, the two service
 * references and lazily found view fields. The playback position of each episode is stored in the
 * cache service under its uri with putInt, in milliseconds, so it can be restored when the episode
 * is shown again.
 */
package com.mivorio.dev245803.app709825;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast28563_Episode extends MivorioActivity {
	
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private MenuItem gotoCurrentTrackItem = null;
	private MenuItem downloadItem = null;
	private MenuItem cancelDownloadItem = null;
	private MenuItem deleteItem = null;
	/**
	 * Stays -1 until onCreate looks it up, and is then looked up only once per instance.
	 */
	int analyticsId = -1;
	/**
	 * Index of the shown episode in playlist, or -1 when none is shown; it is set by showEpisode
	 * only after an item was found, and restored from the "Track" key in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Taken from Podcast28563_PlaylistManager in onStart and onNewIntent, and replaced by the
	 * service's own instance in onServiceConnected when both describe the same playlist.
	 */
	private Playlist playlist = null;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareMenuVisible = false;
	/**
	 * While false, onPrepareOptionsMenu hides the download, cancel and delete items, and the
	 * context menu leaves out both download entries.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Mode used by the play button and MENU_PLAY; reloaded from PodcastPreferences on every
	 * onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private AudioServiceReceiver audioServiceReceiver = null;
	private FileDownloaderReceiver fileDownloaderReceiver = null;
	private AudioCacheServiceReceiver audioCacheServiceReceiver = null;
	/**
	 * Used only to delay restoring the regular status text after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Kept as is when applyToolbarColor(-1) finds no theme attribute; otherwise replaced by the
	 * theme or swatch colour.
	 */
	private int toolbarColor = -536870913;
	private int swatchColor;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28563_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Returns the uri of the shown item, or "" when there is no playlist or no item at trackIndex.
	 * Receivers compare broadcast extras against this and also require a non-empty value, so the
	 * "" case never matches a broadcast.
	 */
	private String getCurrentFileName() {
		AudioItem item = playlist!=null?playlist.getItem(trackIndex):null;
		return item!=null?item.uri:"";
	}
	
	private boolean isCurrentTrack() {
		// True only when the service holds this same playlist and its current index is the shown
		// one; false whenever either service or playlist is missing.
		return audioService!=null && playlist!=null && (playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
	}
	
	/**
	 * Checks playlist identity only, not the index, so stop and rewind work while the service
	 * plays any track of this playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28563_activity_title);
        // The views are looked up only if still null and registered for the context menu, so a
        // long press on play, pause or the button row opens it.
        if(playButton== null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
    	if(playButton!= null) {
    		playButton.setOnClickListener(playClickListener);
    		registerForContextMenu(playButton);
    	}
        if(pauseButton== null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
    	if(pauseButton!= null) {
    		pauseButton.setOnClickListener(pauseClickListener);
    		registerForContextMenu(pauseButton);
    	}
    	if(buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}
    	if(buttonsView != null) {
    		registerForContextMenu(buttonsView);
    	}
    	
        // The analytics id is resolved once; later onCreate calls on the same instance keep the
        // existing value.
        if(analyticsId == -1) 
        	analyticsId = AnalyticsIds.getId(this, "com.mivorio.dev245803.app709825.Podcast28563");
        // Only the index is restored here; onStart draws the episode once it has loaded the
        // playlist and sees trackIndex is not -1.
        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt("Track");
        	if(playlist != null && trackIndex != -1) {
        		showEpisode(trackIndex);
        	}
        }
        if(playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
        	if(intent != null) {
        		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    		playlist = Podcast28563_PlaylistManager.getCurrentPlaylist();
	    		showEpisode(trackIndex);
        	}
        }
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor for the theme's toolbar colour until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }
	    
// ******************************************************************************************************
// ********************************************* Context menu ********************************************
// ******************************************************************************************************

	private static final int MENU_STREAM = 14;

	/**
	 * Context menu item ids, all different from one another, so addMenuItem's findItem check and
	 * the switch in onContextItemSelected can tell entries apart.
	 */
	private static final int MENU_PLAY = 15;

	private static final int MENU_PAUSE = 16;

	private static final int MENU_STOP = 17;

	private static final int MENU_REWIND = 18;

	private static final int MENU_DELETE = 19;

	private static final int MENU_DOWNLOAD_AND_PLAY = 11;

	private static final int MENU_DOWNLOAD = 12;

	private static final int MENU_CANCEL_DOWNLOAD = 13;
	
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Apart from the header, entries are added only when the cache service is bound and a
		// playlist is loaded; otherwise the menu holds just the header and what the base class
		// adds.
		super.onCreateContextMenu(menu, v, menuInfo);
		if(menu!= null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if(audioCacheService!= null && playlist!= null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				// Remote items not yet in the cache get download and stream choices; local or
				// already cached items take the else branch and get plain play, pause and stop.
				// For example, a remote QUEUED file gets no download entries because canDownload
				// is false, but it does get cancel and stream.
				if(trackItem!= null && trackItem.isRemote() && !audioCacheService.isCached(getCurrentFileName())) {
		    		if(downloadEnabled && canDownload(getCurrentFileName())) {
		    			addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
		    			addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
		    		}
		    		if(isDownloadingOrQueued(getCurrentFileName())) {
		    			addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
		    		}
		    		CacheItem.CacheState state = audioCacheService.getType(getCurrentFileName());
		    		// Stream is offered unless the file is already streaming, downloading,
		    		// downloaded, playing or paused.
		    		if((state!= CacheItem.CacheState.STREAMING) && (state!= CacheItem.CacheState.DOWNLOADING) && (state!= CacheItem.CacheState.DOWNLOADED) && (state!= CacheItem.CacheState.PLAYING) && (state!= CacheItem.CacheState.PAUSED)) {
		    			addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
		    		}
		    		if(isCurrentTrack() && audioService.isPlaying()) {
	    				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
	    			}
		    		if(isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
	    				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
	    			}
	    		} else {
	    			if(audioService!= null) {
		    			if(!isCurrentTrack() || !audioService.isPlaying()) {
		    				addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
	    				}
		    			if(isCurrentTrack() && audioService.isPlaying()) {
		    				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
		    			}
		    			if(isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
		    				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
		    			}
	    			} else {
		    			// With no bound service isCurrentTrack is false, so the condition
		    			// short-circuits before audioService is used and play is always offered.
		    			if(!isCurrentTrack() || !audioService.isPlaying()) {
		    				addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
	    				}
	    			}
	    		}
	    		// Rewind appears only once the seek bar has moved past 0.
	    		if(seekBar!= null && seekBar.getProgress() > 0) {
	    			addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
	    		}
	    		if(audioCacheService.isCached(getCurrentFileName())) {
	    			addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
	    		}
			}
		}
	}
    
    private static void addMenuItem(ContextMenu menu, int contextMenuRemoveFavorite,
			int audioContextMenuRemoveFavorite) {
		// Adds the entry only if that id is not in the menu yet; the parameter names are kept as
		// they stand, but the first is the item id and the second the title resource.
		if(menu.findItem(contextMenuRemoveFavorite) == null) {
			menu.add(Menu.NONE, contextMenuRemoveFavorite, Menu.NONE, audioContextMenuRemoveFavorite);
		}
		
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every id handled here returns true at the end; unknown ids go to the base class.
		switch(item.getItemId()) {
			case MENU_STREAM:
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				break;
			case MENU_PLAY:
				startPlayback(playerType);
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE:
				if(isCurrentTrack()) {
					pausePlayback();
				}
				break;
			case MENU_STOP:
				if(isPlayingPlaylist()) {
					// Stop goes through a STOP intent to AudioService instead of a direct call, so
					// it also works when the binding is not complete.
					Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case MENU_REWIND:
				if(isPlayingPlaylist()) {
					// Rewind only acts when the service plays this playlist; it seeks to 0 and
					// clears the saved position of the playlist's current item. The seek bar and
					// time text are reset only if the shown episode is that current item.
					audioService.seekTo(0);
					if(audioCacheService!= null && playlist!= null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem!= null) {
							audioCacheService.putInt(currentItem.uri, 0);
						}
					}
					if(getSeekBar()!= null) {
						if(isCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00"); 
						}
					}
				}
				break;
			case MENU_DELETE:
				if(audioCacheService!= null) {
					// Bound service is called directly; otherwise a DELETE intent carrying the uri
					// as FROM_URI starts AudioCacheService to do the same work.
					audioCacheService.deleteCachedFile(getCurrentFileName());
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				break;
			case MENU_DOWNLOAD_AND_PLAY:
				if(audioCacheService!= null) {
					audioCacheService.startDownload(getCurrentFileName(), false, true);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileName());
					// AUTOPLAY true is echoed back in the DOWNLOADED broadcast, where
					// AudioCacheServiceReceiver then starts playback of this track.
					intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
					startService(intent);	
				}
				getActivityTitleForAnalytics();
				break;
			case MENU_DOWNLOAD:
				if(audioCacheService!= null) {
					audioCacheService.startDownload(getCurrentFileName(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; without one the selection does nothing
				// but is still reported as handled.
				if(audioCacheService!= null) {
					audioCacheService.cancelDownload(getCurrentFileName());
				}
				break;
			default:return super.onContextItemSelected(item);
		}
		return true;
	}

// ******************************************************************************************************
// ******************************************** Options menu ********************************************
// ******************************************************************************************************

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist currentPlaylist;
		int currentIndex;
		String text,title,artist,album,date;
		boolean hasArtist,hasAlbum,hasDate;
		
		// Cases that break fall to the final return true; preferences and goto_current_track
		// return directly.
		switch (item.getItemId()) {
		case R.id.preferences:
			Intent settingsIntent = new Intent(this, PodcastPreferences.class);
			startActivity(settingsIntent);
			return true;
		case R.id.goto_current_track: 
			currentPlaylist = playlist;
			if(currentPlaylist!= null) {
				// Jumps to the index the playlist marks as current; -1 means no current track and
				// gives a toast instead.
				currentIndex = currentPlaylist.getCurrentIndex();
				if(currentIndex != -1) {
					showEpisode(currentIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.stop:
			if(isPlayingPlaylist()) {
				Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case R.id.share:
			// Builds "title (artist, album, date) uri", dropping empty parts. For example, title T
			// with artist A, no album and a parseable date D gives "T (A, D') uri", where D' is D
			// formatted as an abbreviated date; with none of the three it gives "T uri". With no
			// playlist only the activity title is sent; with a playlist but no item at trackIndex
			// the text stays "".
			text = ""; title = getTitle().toString();
			if(playlist!= null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if(currentItem!= null) {
					title = currentItem.title;
					artist = currentItem.artist;
					album = currentItem.album;
					date = currentItem.date;
					hasArtist = ((artist!= null) && (artist.length() > 0));
					hasAlbum = ((album!= null) && (album.length() > 0));
					// A date counts only if DateParser can read it, so an unreadable date string
					// is left out of the shared text rather than printed raw.
					hasDate = ((date!= null) && (date.length() > 0) && (DateParser.parse(date) != null));
					if(hasArtist || hasAlbum || hasDate) {
						text = title + " (";
						if(hasArtist) {
							text += artist;
							if(hasAlbum) {
								text += ", " + album;
							}
							if(hasDate) {
								Date dDate = DateParser.parse(date);
								if(dDate!= null) {
									text += ", " + DateUtils.formatDateTime(this, dDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else {
							if(hasAlbum) {
								text += album;
								if(hasDate) {
									Date dDate = DateParser.parse(date);
									if(dDate!= null) {
										text += ", " + DateUtils.formatDateTime(this, dDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(hasDate) {
								Date dDate = DateParser.parse(date);
								if(dDate!= null) {
									text += DateUtils.formatDateTime(this, dDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						text += ")";
					} else {
						text = title;
					}
					text += " ";
					text += currentItem.uri;
				}
			} else {
				text = title;
			}
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			// The assembled text is wrapped by the listening_to string resource before being
			// handed to the ACTION_SEND chooser.
			sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
			startActivity(sharingIntent);
			break;
		case R.id.download:
			if(audioCacheService!= null) {
				// Same as the context menu's download entry without AUTOPLAY, so the file is only
				// stored, not played.
				audioCacheService.startDownload(getCurrentFileName(), false, false);
			} else {
				Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileName());
				intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if(audioCacheService!= null) {
				audioCacheService.cancelDownload(getCurrentFileName());
			}
			break;
		case R.id.delete:
			if(audioCacheService!= null) {
				audioCacheService.deleteCachedFile(getCurrentFileName());
			} else {
				Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileName());
				startService(intent);
			}
			break;
		case R.id.rewind:
			// Same rewind steps as MENU_REWIND in the context menu.
			if(isPlayingPlaylist()) {
				audioService.seekTo(0);
				if(audioCacheService!= null && playlist!= null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem!= null) {
						audioCacheService.putInt(currentItem.uri, 0);
					}
				}
				if(getSeekBar()!= null) {
					if(isCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00"); 
					}
				}
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to four items so onPrepareOptionsMenu, updateGotoCurrentTrackItem and
        // updateOptionsMenu can change their visibility; those fields stay null until the menu is
        // first built, which is why every user checks them.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if(shareMenuVisible) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if(shareItem != null) {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if(shareItem != null) {
	        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        // Passes the inflater and menu on to the base class's three-argument version, which
        // supplies the return value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist currentPlaylist;
		int currentIndex;
		// The goto item is shown only when the service holds this playlist, it has a current index
		// and that index differs from the shown one; for example, playing index 3 while showing 5
		// shows it.
		if(gotoCurrentTrackItem != null) {
			currentPlaylist = playlist;
			if(currentPlaylist!= null && audioService!= null) {
				boolean playlistMatches = currentPlaylist.isSameAs(audioService.getPlaylist());
				currentIndex = currentPlaylist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playlistMatches && (currentIndex != -1) && (currentIndex != trackIndex));
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if(downloadEnabled && (audioCacheService!= null && playlist!= null)) {
			String currentFileName = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			// Download is offered only for a remote, uncached item that canDownload allows; cancel
			// only while it is queued or downloading; delete whenever the cache holds the file.
			boolean isRemoteUncached = (item!=null) && item.isRemote() && !audioCacheService.isCached(currentFileName);
			if(downloadItem != null) {
				downloadItem.setVisible(isRemoteUncached && canDownload(currentFileName));
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemoteUncached && isDownloadingOrQueued(currentFileName));
			}
			if(deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFileName()));
			}
		} else {
			if(downloadItem != null ) {
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	private boolean canDownload(String currentFileName) {
		// Returns false without a bound cache service; otherwise true for any state other than
		// QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, such as NONE, STREAMING, PAUSED, CANCELLED
		// or ERROR.
		if(audioCacheService == null) return false;
		CacheItem.CacheState type = audioCacheService.getType(currentFileName);
		return type != CacheItem.CacheState.QUEUED && type != CacheItem.CacheState.DOWNLOADING && type != CacheItem.CacheState.DOWNLOADED && type != CacheItem.CacheState.PLAYING;
    }

	private boolean isDownloadingOrQueued(String currentFileName) {
		// Returns false without a bound cache service, so the cancel entries stay hidden until it
		// connects.
		if(audioCacheService == null) return false;
		CacheItem.CacheState type = audioCacheService.getType(currentFileName);
		return type == CacheItem.CacheState.QUEUED || type == CacheItem.CacheState.DOWNLOADING;
	}

	// ******************************************************************************************************
// ********************************************* Play clickListener ************************************
// ******************************************************************************************************

	private ImageButton playButton;
	/**
	 * Play and pause buttons are looked up lazily in onCreate and updatePlayPauseButtons; only one
	 * of them is visible at a time.
	 */
	private ImageButton pauseButton;
	/**
	 * The whole button row; updatePlayPauseButtons switches its click listener between pause and
	 * play to match the visible button.
	 */
	private View buttonsView;
	
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
				// Uses the preferred play mode loaded in onStart, not a fixed streaming mode.
				startPlayback(playerType);
				getActivityTitleForAnalytics();
		}
	}

// ******************************************************************************************************
// ********************************************* Pause clickListener ************************************
// ******************************************************************************************************

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * Each listener is created once and shared by its button and by buttonsView, so
	 * updatePlayPauseButtons only swaps references.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private PlayClickListener playClickListener = new PlayClickListener();

 	
// ******************************************************************************************************
// ***************************************** Episode selection ***********************************
// ******************************************************************************************************
 	
	private TextView timeCurrentView;
	/**
	 * Found lazily by setTotalTimeText; timeCurrentView is found by setCurrentTimeText and is also
	 * the view the blinker toggles.
	 */
	private TextView timeTotalView;
	/**
	 * Cleared in onStop so it is looked up again from the layout after a restart.
	 */
	private TextView statusTextView;
	
	private void showEpisode(int trackIndex) {
		// Returns without changing trackIndex or any view when there is no playlist or no item at
		// the index, so callers may pass -1 or an index from a broadcast without checking it
		// first.
		if(playlist== null) return;
		AudioItem item = playlist.getItem(trackIndex);
		if(item == null) return;
		this.trackIndex = trackIndex;
		String title = item.title;
		String description = item.description;
		String date = item.date;
		String text;
		// A parseable date becomes a relative span with minute resolution, abbreviated; an
		// unparseable one is shown as the raw string; an empty one hides the date row.
		if((date!= null) && (date.length() > 0)) {
			Date dDate = DateParser.parse(date);
			Date now = new Date();
			text = null;
			if(dDate!= null) {
				text = DateUtils.getRelativeTimeSpanString(dDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			if(text== null) text = date;
			date = text;
		} else {
			date = "";
		}
		TextView textView = (TextView) findViewById(R.id.title_text);
		if(textView != null) {
			textView.setText(title);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if(this.trackIndex != -1 && playlist!= null) {
			// The position is shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
			// x_of_y string.
			text = getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
			if(textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if(textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView) findViewById(R.id.date_text);
		if((date!= null) && (date.length() > 0)) {
			if(textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if(textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView) findViewById(R.id.description_text);
		if(textView != null) {
			if(description != null) {
				textView.setText(description);
			} else {
				textView.setText(getString(R.string.no_description));
			}
		}
		TextView artistText = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		textView = (TextView) findViewById(R.id.artist_text);
		String artist = item.artist;
		// The heading, separator line and text of the artist row are shown or hidden together.
		if((artist !=null) && (artist.length() > 0)) {
			if(artistText != null) {
				artistText.setVisibility(View.VISIBLE);
			}
			if(artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if(textView != null) {
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if(artistText != null) {
				artistText.setVisibility(View.GONE);
			}
			if(artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if(textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		// Status and saved position come from the cache service when it is bound; if it is not yet
		// bound, audioCacheServiceConnection repeats both steps on connect.
		refreshStatus(item.uri);
		restoreProgress(item.uri);
		if(item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if(getSeekBar()!= null) {
				// Durations are in seconds while positions are in milliseconds, so the maximum is
				// scaled: 1800 seconds gives a max of 1,800,000.
				seekBar.setMax(item.duration*1000);
			}
		}
		updateGotoCurrentTrackItem();
		updateOptionsMenu();
		// Mirrors the STATE_CHANGED handling in AudioServiceReceiver so the screen matches the
		// service at once, without waiting for the next broadcast.
		if(audioService!= null) {
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState playerState = audioService.getPlaybackState();
			if(playerState ==  AudioService.PlaybackState.Playing) {
				updateProgressUi();
				startBlink();
				updateStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
			} else if(playerState == AudioService.PlaybackState.Paused) {
				stopBlink();
				updateStatus(CacheItem.CacheState.PAUSED);
			} else if(playerState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();
				updateStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
			} else if(playerState == AudioService.PlaybackState.Preparing) {
				startBlink();
				if(playlist!= null) {
					AudioItem track = playlist.getItem(this.trackIndex);
					boolean isRemote = (track != null)&& track.isRemote();
					// Buffering is shown only when the track has to come over the network, meaning
					// it is remote and not found in a bound cache.
					if(isRemote && (audioCacheService == null || !audioCacheService.isCached(track.uri))) {
						showStatusText(getString(R.string.buffering));
					}
				}
			}
		}
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AnalyticsIds.getName(this, analyticsId)).append(")");
	}
	
	private void startBlink() {
		// Does nothing until timeCurrentView has been found by setCurrentTimeText, since the
		// blinker toggles that view.
		if(blinker!= null && timeCurrentView!= null) {
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if(blinker!= null) {
			blinker.stop();
		}
		if(timeCurrentView != null) {
			// The view is made visible again because the blinker may have stopped while it was
			// hidden.
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private SeekBar getSeekBar() {
		// Found lazily; onStop clears the field, so after a restart it is looked up again.
		if(seekBar== null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Flipped on every blink tick, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView== null) return;
			if(blinkVisible) {
				timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				timeCurrentView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All extras below are read by the exact keys AudioService broadcasts use; a change to
            // a key on either side must be made on both.
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
                final AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");
                // State is applied only when the broadcast carries player type 2, the playlist's
                // current index is the shown one and the broadcast item matches it; any other
                // broadcast resets this screen to a stopped look.
                if((playerType == 2) && playlist!= null && audioItem!= null && playlist.getCurrentIndex() == trackIndex && audioItem.matches(playlist.getCurrentItem())) {
	                // valueOf needs the STATE extra to be the exact name of a PlaybackState
	                // constant; any other value throws.
	                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playerState == AudioService.PlaybackState.Playing);
					if(playerState ==  AudioService.PlaybackState.Playing) {
						updateProgressUi();
						startBlink();
						updateStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
					} else if(playerState == AudioService.PlaybackState.Paused) {
						stopBlink();
						updateStatus(CacheItem.CacheState.PAUSED);
					} else if(playerState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						updateStatus(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
					} else if(playerState == AudioService.PlaybackState.Preparing) {
						startBlink();
						if(playlist!= null) {
							AudioItem track = playlist.getItem(Podcast28563_Episode.this.trackIndex);
							boolean isRemote = (track != null)&& track.isRemote();
							if(isRemote && (audioCacheService == null || !audioCacheService.isCached(track.uri))) {
								showStatusText(getString(R.string.buffering));
							}
						}
					}
	                // The goto item is refreshed only on Playing, when the service's current track
	                // can have moved.
	                if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
	                	updateGotoCurrentTrackItem();
	                }
                } else {
                	resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
                }
            } else if("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action)) {    
            	String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
            	// Position updates for other files are ignored; an empty or missing FILE extra
            	// never matches.
            	if(!isCurrentFile(fileName)) return;
            	final int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
                if(getSeekBar()!= null) {
    				seekBar.setProgress(seekPosition);
    				setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
                if(audioCacheService!= null) {
					// Saving each position lets restoreProgress resume from it after the screen is
					// reopened.
					audioCacheService.putInt(fileName, seekPosition);
				}
            } else if("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// nothing to update for now-playing text
            } else if("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action)) {
            	// Follows the service to its new track; a missing extra gives -1, which
            	// showEpisode ignores when the playlist has no item at -1.
            	final int nowPlayingTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", -1);
            	if(nowPlayingTrackIndex != trackIndex) {
            		showEpisode(nowPlayingTrackIndex);
            	}
            } else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action)) {
	            // The error status is shown only while the service is bound.
	            if(audioService!= null) {
	            	updateStatus(CacheItem.CacheState.ERROR);
	            }
            }
        }
    }
    
    private int getSeekPosition() {
		// Returns 0 when the seek bar is missing; the value is sent as SEEK_TO with every play
		// intent.
		return getSeekBar()!= null?getSeekBar().getProgress():0;
	}
    
    private void setTotalTimeText(String text) {
    	// Silently does nothing when the layout has no such view.
    	if(timeTotalView== null) {
    		timeTotalView = (TextView) findViewById(R.id.time_total);
    		if(timeTotalView== null) return;
    	}
    	timeTotalView.setText(text);
	}
    
    private void setCurrentTimeText(String text) {
    	if(timeCurrentView == null) {
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    		if(timeCurrentView == null) return;
    	}
    	timeCurrentView.setText(text);
	}

	private void showStatusText(String text) {
		// Shows free text, whereas updateStatus shows the label of a cache state.
		if(statusTextView== null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if(statusTextView!= null) {
			statusTextView.setText(text);
		}
	}

	private void resetSeekBar() {
		if(getSeekBar()!= null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private void updateProgressUi() {
    	// Unlike getSeekBar this always looks the view up again; without a seek bar or a bound
    	// service it returns before installing the listener or updating the buttons.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
	    if(seekBar== null) return;
	    if(audioService== null) return;
	    boolean playlistMatches = (playlist!= null && playlist.isSameAs(audioService.getPlaylist()));
	    boolean isCurrentTrex = playlistMatches && audioService.currentTrackIndex == trackIndex;
	    // Live values are used only when the service is prepared and on the shown track; otherwise
	    // the position saved in the cache for this uri is shown, or 0.
	    if(audioService.isPrepared() && isCurrentTrex) {
	    	seekBar.setMax(audioService.getDuration());
	    	int position = audioService.getPosition();
			if(position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatMillis(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			if(duration > 0) {
				setTotalTimeText(TimeFormatter.formatMillis(duration));
			} else {
				setTotalTimeText("0:00");
			}
			if(audioService.isPlaying()) {
				// Starts the once-per-second polling in progressUpdater, which keeps rescheduling
				// itself while playback continues.
				seekBar.postDelayed(progressUpdater, 1000);
			}
        } else {
			AudioItem item = playlist!= null?playlist.getItem(trackIndex):null;
			if(audioCacheService!= null && item!= null) {
				int position = audioCacheService.getInt(item.uri);
				if(position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
        }
    	// Installing a new listener replaces the previous one, so repeated calls leave only one
    	// active.
    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags act; the setProgress calls from broadcasts and polling are not
				// from the user, so they cannot loop back into seekTo.
				if(fromUser) {
					if(audioService!= null) {
						// The service seeks only when it is on this track, but the time text and
						// saved position change anyway, so the next play starts from the dragged
						// point.
						if(playlist!= null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if(audioCacheService!= null) {
							audioCacheService.putInt(getCurrentFileName(), progress);
						}
					}
				}
			}
		});
    	// The row shows pause only when the service is playing the shown track.
    	boolean isPlaying = audioService.isPlaying() && isCurrentTrex;
		updatePlayPauseButtons(isPlaying);
	}
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(seekBar == null) return;
			if(audioService== null) return;
			// Stops when the service is neither playing nor paused; when paused it updates once
			// but does not reschedule.
			if(!audioService.isPlaying() && !audioService.isPaused()) return;
			
			boolean playlistMatches = (playlist!= null && playlist.isSameAs(audioService.getPlaylist()));
			boolean isCurrentTrex = playlistMatches && (audioService.currentTrackIndex == trackIndex);
			// The seek bar follows the service only while it is on the shown track; otherwise it
			// is left alone but polling continues.
			if(isCurrentTrex) {
				int position = audioService.getPosition();
				if(position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			if(audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
    public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				// Every branch ignores broadcasts whose FROM_URI is missing, empty or for another
				// episode.
				if(!(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))) return;
				
                final long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.TOTAL_BYTES", 0);
                // With a known total the status shows "x of y" and a progress bar, hidden once
                // progress reaches max; with an unknown total (0 or less) only the bytes received
                // so far are shown.
                if(totalBytes > 0) {
                	showStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                	// Both byte counts go through the same TimeFormatter.toProgressValue
                	// conversion before they are used as progress and max.
                	final int progress = TimeFormatter.toProgressValue(progressBytes);
                	final int max = TimeFormatter.toProgressValue(totalBytes);
                	if(downloadProgress== null) {
			    		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
			    	}
			    	if(downloadProgress!= null) {
			    		downloadProgress.setMax(max);
			    		downloadProgress.setProgress(progress);
			    		downloadProgress.setVisibility((progress < max)?View.VISIBLE:View.GONE);
			    	}
                } else {
               		showStatusText(TimeFormatter.formatByteSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                updateOptionsMenu();
            } else if("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if(!(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))) return;

            	updateStatus(CacheItem.CacheState.CANCELLED);
            	if(downloadProgress== null) {
		    		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		    	}
		    	if(downloadProgress!= null) {
		    		downloadProgress.setVisibility(View.GONE);
		    	}
                updateOptionsMenu();
            } else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if(!(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))) return;

            	String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
            	// A message from the downloader is shown as is; without one the generic ERROR
            	// label is used.
            	if(errorMessage!= null && errorMessage.length() > 0) {
            		showStatusText(context.getString(R.string.error_message, errorMessage));
            	} else {
            		updateStatus(CacheItem.CacheState.ERROR);
            	}
            	if(downloadProgress== null) {
		    		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		    	}
		    	if(downloadProgress!= null) {
		    		downloadProgress.setVisibility(View.GONE);
		    	}
                updateOptionsMenu();
            }
        }
    }
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
				// LOADED is keyed by the cache file name, not an episode uri, and only refreshes
				// the menu once this screen's cache file is loaded.
				if(fileName != null && fileName.equals(CACHE_FILE_NAME)) {
					updateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if(!(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))) return;
				updateOptionsMenu();
			} else if("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				// Finished downloads and files already in the cache are handled alike: the bar is
				// hidden and the menu refreshed.
				if((fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))) {
					if(downloadProgress== null) {
			    		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
			    	}
			    	if(downloadProgress!= null) {
			    		downloadProgress.setVisibility(View.GONE);
			    	}
		            updateOptionsMenu();
		            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
		            // AUTOPLAY is set when the download was started by "download and play" or by
		            // startPlayback's download path.
		            if(autoPlay) {
		            	Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, Podcast28563_Episode.this.getApplicationContext(), AudioService.class);
		            	updateStatus(CacheItem.CacheState.PLAYING);
		            	if(fromUri != null && audioCacheService!= null && playlist!= null) {
		            		// -1 means the service is not on this track. In that case only the
		            		// state is recorded, and the saved position is left as it was.
		            		int defferPosition = (isCurrentTrack()?audioService.getPosition():-1);
		                	if(defferPosition != -1) {
		                		audioCacheService.putItem(fromUri, defferPosition, CacheItem.CacheState.PLAYING);
		                	} else {
		                		audioCacheService.putType(fromUri, CacheItem.CacheState.PLAYING);
		                	}
			        	}
				        // Plays the shown track with player type 2; binding if needed lets the UI
				        // pick up the new state.
				        audioServiceIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
				        audioServiceIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
				        startAndBindAudioService(audioServiceIntent);
		        	} else {
	            		// Without autoplay the file is recorded as DOWNLOADED.
	            		updateStatus(CacheItem.CacheState.DOWNLOADED);
	            		if(fromUri != null && audioCacheService!= null && playlist!= null) {
	                		// Here the position comes from the bound service whatever track it is
	                		// on; with no service only the state is recorded.
	                		int defferPosition = ((audioService!=null)?audioService.getPosition():-1);
	                		if(defferPosition != -1) {
	                			audioCacheService.putItem(fromUri, defferPosition, CacheItem.CacheState.DOWNLOADED);
	                		} else {
	                			audioCacheService.putType(fromUri, CacheItem.CacheState.DOWNLOADED);
	                		}
	                	}
	            	}
				}
            } else if("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if((fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))) {
					// Cancel and error reports from the cache service are matched the same way as
					// downloader broadcasts, but ERROR carries its uri in FILE instead of
					// FROM_URI.
					updateStatus(CacheItem.CacheState.CANCELLED);
		            updateOptionsMenu();
				}
            } else if("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if((fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))) {
	            	String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
	            	if(errorMessage!= null && errorMessage.length() > 0) {
	            		showStatusText(context.getString(R.string.error_message, errorMessage));
	            	} else {
	            		updateStatus(CacheItem.CacheState.ERROR);
	            	}
		            updateOptionsMenu();
				}
            } else if("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if(!(fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName()))) return;

            	// A missing STATUS leaves the screen unchanged; a present one must be the exact
            	// name of a CacheState constant for valueOf.
            	String status = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATUS");
            	if(status!= null) {
					updateStatus(CacheItem.CacheState.valueOf(status));
            		updateOptionsMenu();
            	}
            } else if("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if(!(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))) return;
				
				// The deleted text stays for 4500 ms, after which the status is rebuilt: PLAYING
				// or PAUSED from the service, or else the cache's state for the file.
				showStatusText(context.getString(R.string.status_deleted));
				if(handler!= null) {
					// show the "deleted" status for a while, then restore the regular status
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(audioService!= null) {
								if(audioService.isPlaying()) {
									updateStatus(CacheItem.CacheState.PLAYING);
								} else if(audioService.isPaused()) {
									updateStatus(CacheItem.CacheState.PAUSED);
								} else if(audioCacheService!= null) {
									updateStatus(audioCacheService.getType(getCurrentFileName()));
								}
							} else if(audioCacheService!= null) {
								updateStatus(audioCacheService.getType(getCurrentFileName()));
							}
						    updateOptionsMenu();
						}
					}, 4500);
				}
				Toast.makeText(Podcast28563_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
        }
    }

	/**
	 * Expects a non-null state; STOPPED and READY clear the text, and any other state shows its
	 * label.
	 */
	private void updateStatus(CacheItem.CacheState state) {
		if(statusTextView== null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if(statusTextView!= null) {
			if(state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
				statusTextView.setText(state.getLabel(Podcast28563_Episode.this));
			} else {
				statusTextView.setText("");
			}
		}
	}

	// Returns the cached state of the file, or the given fallback if the cache knows nothing about it.
	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState fallback) {
		CacheItem.CacheState state;
		if(audioCacheService!= null) {
			state = audioCacheService.getType(fileName);
		} else {
			state = CacheItem.CacheState.NONE;
		}
		// For example, a cache reporting DOWNLOADED beats a PLAYING fallback, while NONE, or
		// having no bound cache service, lets the fallback win.
		return state == CacheItem.CacheState.NONE ? fallback : state;
	}
	
	 private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		    @Override
		    public void onServiceConnected(ComponentName className, IBinder service) {
		        @SuppressWarnings("rawtypes")
				ServiceBinder binder = (ServiceBinder) service;
		        audioCacheService = (AudioCacheService) binder.serviceRef.get();
		        audioCacheBound = true;
		        if(audioCacheService!= null) {
		        	// The cache file is selected first, so the status and position lookups below
		        	// read this screen's data.
		        	audioCacheService.selectCache(CACHE_FILE_NAME);
		        	if(playlist!= null) {
			        	AudioItem item = playlist.getItem(trackIndex);
			        	if(item!= null) {
				        	refreshStatus(item.uri);
				        	boolean restore = true;
							if(audioService!= null) {
								boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
								if(playlistMatches && audioService.currentTrackIndex == trackIndex) {
									restore = false;
								}
							}
							// The saved position is skipped when the service is already on this
							// track, since updateProgressUi shows its live position instead.
							if(restore) {
								restoreProgress(item.uri);
				        	}
			        	}
			        	updateOptionsMenu();
		        	}
		        }
		    }

		    @Override
		    public void onServiceDisconnected(ComponentName arg0) {
		    	audioCacheBound = false;
		    	audioCacheService = null;
		    }
	 };
	 
	 private void restoreProgress(String fileName) {
		 // Only positive saved positions are applied; 0 or less leaves the seek bar as it is.
		 if(audioCacheService!= null) {
			 int position = audioCacheService.getInt(fileName);
	    	 if(position > 0 && getSeekBar()!= null) {
        		 seekBar.setProgress(position);
        		 setCurrentTimeText(TimeFormatter.formatMillis(position));
	    	 }
		 }
	 }

	private void refreshStatus(String fileName) {
    	// Does nothing without a bound cache service; audioCacheServiceConnection calls it again
    	// on connect.
    	if(audioCacheService!= null) {
			updateStatus(audioCacheService.getType(fileName));
		}
	}

	    // ******************************************************************************************************
		// ********************************************* Audio cache handling ****************************
		// ******************************************************************************************************


		private static final String CACHE_FILE_NAME = "Podcast28563_cache.dat";
		private ProgressBar downloadProgress;
		private SeekBar seekBar;
		/**
		 * audioCacheBinding marks a bindService call in progress and audioCacheBound a live
		 * connection; onStart binds only when both are false, and onStop unbinds when either is
		 * true and then clears both.
		 */
		private boolean audioCacheBinding;
	    private boolean audioCacheBound;
		/**
		 * Null while unbound; most actions fall back to sending an intent to AudioCacheService
		 * when it is null.
		 */
		private AudioCacheService audioCacheService;
		
		@Override
		protected void onToolbarSwatchReady(int swatch, int toolbar) {
			// A swatch of -1 leaves the control and header backgrounds unchanged; the toolbar
			// value is passed on, where -1 means the theme colour.
			if(swatch != -1) {
				swatchColor = swatch;
				LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
				if(layout!= null) {
					layout.setBackgroundColor(swatchColor);
				}
				layout = (LinearLayout) findViewById(R.id.episode_header);
				if(layout!= null) {
					layout.setBackgroundColor(swatchColor);
				}
			}
			applyToolbarColor(toolbar);
		}
		
		private void applyToolbarColor(int toolbarColor) {
			// -1 resolves the toolbar_theme attribute; when that resolves to 0 the previous
			// toolbarColor is kept.
			if (toolbarColor == -1) {
				int res = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
				if (res != 0) {
					this.toolbarColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, res));
				}
			} else {
				this.toolbarColor = toolbarColor;
			}
			ImageView imageView;
			
			imageView = (ImageView) findViewById(R.id.play);
			
			if(imageView!= null) {
				// SRC_IN keeps the icon's shape and alpha but fills it with the toolbar colour.
				imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
			}
			imageView = (ImageView) findViewById(R.id.pause);
			if(imageView!= null) {
				imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
			}
			
			TextView textView;
			textView = (TextView) findViewById(R.id.time_current);
			if(textView!= null) {
				textView.setTextColor(this.toolbarColor);
			}
			textView = (TextView) findViewById(R.id.status_text);
			if(textView!= null) {
				textView.setTextColor(this.toolbarColor);
			}
			textView = (TextView) findViewById(R.id.time_total);
			if(textView!= null) {
				textView.setTextColor(this.toolbarColor);
			}
			textView = (TextView) findViewById(R.id.track_text);
			if(textView!= null) {
				textView.setTextColor(this.toolbarColor);
			}
			textView = (TextView) findViewById(R.id.date_text);
			if(textView!= null) {
				textView.setTextColor(this.toolbarColor);
			}
		}

	    @Override
	    protected void onStart() {
	    	super.onStart();
	    	// The playlist is loaded only if none is held yet, so a playlist adopted from the
	    	// service earlier stays in use.
	    	if(playlist == null) {
	    		playlist = Podcast28563_PlaylistManager.getCurrentPlaylist();
	    		playlist = Podcast28563_PlaylistManager.getCurrentPlaylist();
	    	}
	    	if(playlist != null) {
	    		// A restored or previously shown index takes priority; otherwise the TRACK_INDEX
	    		// extra of the launching intent is used.
	    		if(trackIndex != -1) {
	    			showEpisode(trackIndex);
	    		} else {
	    			Intent intent = getIntent();
	    			if(intent != null) {
	    				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	    				if(trackIndex != -1) {
	    					showEpisode(trackIndex);
	    				}
	    			}
	    		}
	    	}
	    	playerType = PodcastPreferences.getDefaultPlayMode(this);
	    	// The binding flag is set before bindService so that neither this method nor
	    	// startAndBindAudioService binds twice while a connection is pending.
	    	if(!audioServiceBound && !audioServiceBinding) {
	    		audioServiceBinding = true;
	    		Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, getApplicationContext(), AudioService.class);
	    		audioServiceIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
	    		bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	if(!audioCacheBound && !audioCacheBinding) {
	    		audioCacheBinding = true;
	    		bindService(new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	// Each receiver is created and registered only when its field is null, and onStop
	    	// clears the fields, so each one is registered at most once between start and stop.
	    	if(audioServiceReceiver == null) {
	    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
	    		intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    		intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
	    		intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
	    		intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
	    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    		audioServiceReceiver = new AudioServiceReceiver();
	    		if(audioServiceReceiver != null) {
	    			registerReceiver(audioServiceReceiver, intentFilter);
	    		}
	    	}
	    	if(fileDownloaderReceiver == null) {
	    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");
	    		intentFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS");
	    		intentFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
	    		intentFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
	    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    		fileDownloaderReceiver = new FileDownloaderReceiver();
	    		if(fileDownloaderReceiver != null) {
	    			registerReceiver(fileDownloaderReceiver, intentFilter);
	    		}
	    	}
		    if(audioCacheServiceReceiver == null) {
			    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
			    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
			    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
			    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
			    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
			    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
			    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
			    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
			    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			    audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			    if (audioCacheServiceReceiver != null) {
			    	registerReceiver(audioCacheServiceReceiver, intentFilter);
			    }
		    }
		    // If the audio service is not yet connected this returns early; onServiceConnected
		    // calls it again.
		    updateProgressUi();
	    }
			   
	    @Override
	    protected void onStop() {
	    	super.onStop();
	    	// The cache is saved before the unbinding below, because that step sets
	    	// audioCacheService to null; without a bound service a SAVE_CACHE intent does the same
	    	// work.
	    	if(audioCacheService!= null) {
	    		audioCacheService.saveCache(CACHE_FILE_NAME);
	    	} else {
		    	Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			    audioServiceIntent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", CACHE_FILE_NAME);
			    startService(audioServiceIntent);
	    	}
	    	if (audioServiceBound || audioServiceBinding) {
	            unbindService(audioServiceConnection);
	            audioServiceBound = false;
	            audioServiceBinding = false;
	            audioService = null;
	        }
	    	if (audioCacheBound || audioCacheBinding) {
	            unbindService(audioCacheServiceConnection);
	            audioCacheBound = false;
	            audioCacheBinding = false;
	            audioCacheService = null;
	        }
	        if (audioServiceReceiver != null) {
	        	unregisterReceiver(audioServiceReceiver);
	        	audioServiceReceiver = null;
	        }
			if (fileDownloaderReceiver != null) {
				unregisterReceiver(fileDownloaderReceiver);
				fileDownloaderReceiver = null;
			}
	    	if(audioCacheServiceReceiver!= null) {
	    		unregisterReceiver(audioCacheServiceReceiver);
	    		audioCacheServiceReceiver = null;
	    	}
	    	// Dropping these view references forces a fresh lookup after the next start.
	    	statusTextView = null;
	    	seekBar = null;
	    }

	// ******************************************************************************************************
	// ********************************************* AudioService callbacks *********************************
	// ******************************************************************************************************

	    private boolean audioServiceBinding;
	    /**
	     * audioServiceBinding marks a pending bindService call and audioServiceBound a live
	     * connection; both are cleared in onStop.
	     */
	    private boolean audioServiceBound;
	    /**
	     * Null while unbound; every use is guarded by a null check or by a helper such as
	     * isCurrentTrack that includes one.
	     */
	    private AudioService audioService;
	    private ServiceConnection audioServiceConnection = new ServiceConnection() {
	        @Override
	        public void onServiceConnected(ComponentName name, IBinder service) {
	            @SuppressWarnings("rawtypes")
	            ServiceBinder binder = (ServiceBinder) service;
	            audioService = (AudioService) binder.serviceRef.get();
	            if(audioService!= null) {
	                audioServiceBound = true;
	                updateProgressUi();
	                // When a playlist is held: the service's instance is adopted if it is the same
	                // playlist, so the current index and state come from it. A different one is
	                // replaced only when the service is not preparing, playing or paused. An empty
	                // or missing one is replaced outright.
	                if(playlist!= null) {
		                Playlist othrPlaylist =  audioService.getPlaylist();
		                if(othrPlaylist!= null && othrPlaylist.size()!=0) {
		                	if(playlist.isSameAs(othrPlaylist)) {
	            				playlist = othrPlaylist;
		                	} else {
		                		AudioService.PlaybackState playerState = othrPlaylist.playbackState;
		                		if(playerState != AudioService.PlaybackState.Preparing && playerState != AudioService.PlaybackState.Playing && playerState != AudioService.PlaybackState.Paused) {
		                			audioService.setPlaylist(playlist);
		                			audioService.playerType = 2;
		                		}
		                	}
		                } else {
		                	audioService.setPlaylist(playlist);
		                	audioService.playerType = 2;
		                }
		                supportInvalidateOptionsMenu();
	    				// A paused shown track keeps its current time steady instead of blinking.
	    				if(audioService!= null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
		            		AudioItem currentItem = playlist.getCurrentItem();
		            		if(currentItem!= null && currentItem.matches(audioService.getCurrentItem())) {
			            		stopBlink();
		            		}
		                }
	            	} else {
				    	Playlist mediaPlayerPlaylist = audioService.getPlaylist();
			    		// With no playlist yet, the service's playlist is adopted only if it is
			    		// non-empty, has player type 2 and its className equals or is contained in
			    		// this class's name; the episode shown is then its current index.
			    		if((mediaPlayerPlaylist != null) && (mediaPlayerPlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
			    			String className = getClass().getName();
							if(className.equals(mediaPlayerPlaylist.className) || className.contains(mediaPlayerPlaylist.className)) {
								playlist = mediaPlayerPlaylist;
				    			showEpisode(playlist.getCurrentIndex());
			    			}
			    		} 
	                }
	            }
	        }

	        @Override
	        public void onServiceDisconnected(ComponentName className) {
	            audioServiceBound = false;
	            audioService = null;
	        }
	    };
	    
	    private boolean isCurrentFile(String fileName) {
	    	// False for null or empty names, so a missing broadcast extra never matches the shown
	    	// file.
	    	return (fileName!= null && fileName.length() > 0 && fileName.equals(getCurrentFileName()));
	    }
	    
	    private void startPlayback(PlayerType playerType) {
			// Does nothing unless the index is valid in the loaded playlist. The service gets the
			// playlist, player type 2 and cache use before any play intent is sent.
			if(playlist!= null && playlist.isValidIndex(trackIndex)) {
				if(audioService!= null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				AudioItem item = playlist.getItem(trackIndex);
				if(item!= null) {
					// Local and asset items play directly; only non-live remote items take the
					// cache-aware path below.
					if(!item.isLocal() && !item.isAsset()) {
						if(!item.type.isLiveStream() && item.isRemote()) {
							if(audioCacheService!= null) {
								// A cached file plays with the current seek position, which is
								// also saved for the uri. The status reads STREAMING if the
								// service is already streaming this file, otherwise PLAYING.
								if(audioCacheService.isCached(item.uri)) {
									Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
									int seekPosition = getSeekPosition();
									intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekPosition);
									audioCacheService.putInt(item.uri, seekPosition);
									if(audioService!= null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
										updateStatus(CacheItem.CacheState.STREAMING);
									} else {
										updateStatus(CacheItem.CacheState.PLAYING);
									}
									startAndBindAudioService(intent);
								} else if(playerType == PlayerType.STREAM) {
									Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
									int seekPosition = getSeekPosition();
									intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekPosition);
									audioCacheService.putInt(item.uri, seekPosition);
									if(audioService!= null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
										updateStatus(CacheItem.CacheState.PLAYING);
									} else {
										updateStatus(CacheItem.CacheState.STREAMING);
									}
									startAndBindAudioService(intent);
								} else if(canDownload(item.uri)) {
									String uri = item.uri;
									if(uri != null && uri.length() > 0) {
										if(NetworkPolicy.isExternalStorageAvailable()) {
											audioCacheService.putInt(item.uri, getSeekPosition());
											// startDownload reports false when it could not start,
											// which is shown as a toast.
											if(!audioCacheService.startDownload(uri, false, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekPosition);
						if(audioCacheService!= null) {
							audioCacheService.putInt(item.uri, seekPosition);
						}
						updateStatus(CacheItem.CacheState.PLAYING);
						startAndBindAudioService(intent);
					}
				}
			}
	    }
	    
	    private void startAndBindAudioService(Intent serviceIntent) {
			// Starting before binding keeps the service running after onStop unbinds. When already
			// bound the UI is refreshed now; otherwise onServiceConnected does it.
			startService(serviceIntent);
			if(!audioServiceBound) {
				audioServiceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
    	}
	    
	    private void pausePlayback() {
			if(audioService!= null && playlist!= null) {
				// Pauses only when the service is on the shown track; PAUSED is stored in the
				// cache before the PAUSE intent is sent.
				boolean matches = playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
				if(matches) {
					if(audioCacheService != null) {
						String fileNameForSaving = getCurrentFileName();
						audioCacheService.putType(fileNameForSaving, CacheItem.CacheState.PAUSED);
					}
					Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
			}
	    }

		private void updatePlayPauseButtons(boolean isPlaying) {
			if(playButton== null) {
	    		playButton = (ImageButton) findViewById(R.id.play);
	    	}
	    	
	    	if(pauseButton== null) {
	    		pauseButton = (ImageButton) findViewById(R.id.pause);
	    	}
	        if(buttonsView == null) {
	    		buttonsView = findViewById(R.id.buttons);
	    	}
	    	
	    	if(buttonsView != null) {
	    		// The row's click action follows the visible button: pause while playing, play
	    		// otherwise.
	    		buttonsView.setOnClickListener(isPlaying?pauseClickListener:playClickListener);
	    	}
	    	
	    	if(playButton!= null) {
	    		playButton.setVisibility(isPlaying?View.GONE:View.VISIBLE);
	    	}
	    	if(pauseButton!= null) {
	    		pauseButton.setVisibility(isPlaying?View.VISIBLE:View.GONE);
	    	}
			
		}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replacing the intent makes later getIntent calls in onStart read the new
            // TRACK_INDEX.
            setIntent(intent);
            Playlist currentPlaylist = Podcast28563_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showEpisode(trackIndex);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
	    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same "Track" key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	private void updateGotoCurrentTrackItem() {
		if(gotoCurrentTrackItem!= null) {
			Playlist currentPlaylist = playlist;
			boolean visible = false;
			// Visible only when the service is bound, an episode is shown, the service holds this
			// playlist and its current index differs from the shown one.
			if(audioService!= null && trackIndex != -1 && isPlayingPlaylist()) {
				if ((currentPlaylist!= null && (currentPlaylist.getCurrentIndex() == trackIndex))) {
					visible = false;
				} else {
					visible = true;
				}
			}
			// The menu is invalidated only when the visibility actually changes, avoiding a redraw
			// on every broadcast.
			if (gotoCurrentTrackItem.isVisible() != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateOptionsMenu() {
		boolean updateNeeded = false;
		// Computes the download, cancel and delete visibility on the cached items and invalidates
		// only if one changed; invalidating runs onPrepareOptionsMenu, which then sets the
		// visibility again by its own rules.
		if(audioCacheService!= null && playlist!= null) {
			String currentFileName = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteUncached = (item!= null) && item.isRemote() && !audioCacheService.isCached(currentFileName);
			if(downloadItem != null) {
				boolean visible = isRemoteUncached && canDownload(currentFileName);
				if(downloadItem.isVisible() != visible) {
					downloadItem.setVisible(visible);
					updateNeeded = true;
				}
			}
			if(cancelDownloadItem != null) {
				// Here cancel follows only the DOWNLOADING state of the shown file, and only while
				// it is remote and not cached.
				boolean visible = isRemoteUncached && (audioCacheService!= null && audioCacheService.getType(currentFileName) == CacheItem.CacheState.DOWNLOADING);
				if(cancelDownloadItem.isVisible() != visible) {
					cancelDownloadItem.setVisible(visible);
					updateNeeded = true;
				}
			}
			if(deleteItem != null) {
				boolean visible = audioCacheService.isCached(getCurrentFileName());
				if(deleteItem.isVisible() != visible) {
					deleteItem.setVisible(visible);
					updateNeeded = true;
				}
			}
		} else {
			// Without a cache service or playlist all three items are hidden, and the menu is
			// invalidated only if one of them was visible.
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateNeeded = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateNeeded = true;
			}
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateNeeded = true;
			}
		}
		if(updateNeeded) {
			supportInvalidateOptionsMenu();
		}
	}
	
}
