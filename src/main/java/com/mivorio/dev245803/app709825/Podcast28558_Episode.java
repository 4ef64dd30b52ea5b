/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching.
 * In onStart the activity binds to AudioService for playback and to AudioCacheService for cache
 * state, saved positions and downloads, and it registers three broadcast receivers for player,
 * cache and downloader events; onStop undoes all of this, so service references are null while the
 * screen is stopped. The shown episode is trackIndex within playlist, and getCurrentUri turns it
 * into the key used for cache lookups and for filtering broadcasts. showTrack fills the detail
 * views, while updatePlaybackUi, progressUpdater and the receivers keep the seek bar, time labels,
 * status text, buttons and menus in step with both services.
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

import com.mivorio.dev245803.app709825.CacheItem.CacheState;

import java.util.Date;

public class Podcast28558_Episode extends MivorioActivity {
	/**
	 * Name of the cache this screen works with: it is selected on the cache service as soon as
	 * that binds, saved in onStop, and compared against the file name carried by LOADED
	 * broadcasts.
	 */
	private static final String AUDIO_CACHE_FILENAME = "Podcast28558_cache.dat";

    /**
     * Gates the Download and Download-and-play context entries and every download-related options
     * item in onPrepareOptionsMenu; as a static it is shared by all instances of this activity.
     */
    private static boolean downloadEnabled = false;
	/**
	 * One checker shared by all instances; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Created on the thread that builds the activity, so runnables posted to it (the delayed
	 * status refresh after a deletion) run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * -1 means the id has not been resolved yet; onCreate looks it up once and showTrack reads it
	 * back by id.
	 */
	int analyticsId = -1;
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 for none. It is written only by
	 * showTrack and by state restore, and getCurrentUri, the broadcast filters and every
	 * isThisTrackActive check compare against it.
	 */
	private int trackIndex = -1;
	private AudioService audioService; 
	private ServiceConnection audioServiceConnection;
	/**
	 * True only after onServiceConnected obtained a live service; cleared in onStop and when the
	 * connection drops.
	 */
	private boolean audioServiceBound;
	/**
	 * Set as soon as bindService is called, so that onStart and startPlayerService do not bind a
	 * second time before the callback arrives; onStop clears it together with the bound flag.
	 */
	private boolean audioServiceBinding;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Same bound/binding pair as for the audio service, but for the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private ServiceConnection cacheServiceConnection;
	private TextView statusTextView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    /**
     * Play mode used by the play button and the Play context entry; reloaded from
     * PodcastPreferences on every onStart.
     */
    private PlayerType defaultPlayerType = PlayerType.STREAM;

    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick, giving
     * visible, invisible, visible and so on.
     */
    private boolean blinkVisible;

    // Toggles the current time display on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The runnable may fire before the time view has been looked up by setCurrentTime, in
            // which case the tick is skipped without flipping the flag.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Cached by onCreateOptionsMenu; they stay null until the options menu exists, which is why
     * every user checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Tint for the play and pause icons and the header texts; it starts as a partly transparent
	 * white and is replaced by applyToolbarColor, once from onCreate and again when the palette
	 * swatch arrives.
	 */
	private int toolbarColor = 0xdfffffff;
    /**
     * Background color taken from the toolbar palette swatch; stored only when the swatch is not
     * opaque white.
     */
    private int toolbarSwatchColor;

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    /**
     * Looks the seek bar up lazily, because onStop clears the field and it has to be found again
     * after a restart.
     */
    private SeekBar findSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		
		// Set the window title to the name of the activity.
		setToolbarTitle(R.string.Podcast28558_activity_title);
		
		// Binding callback for playback. It reconciles this screen's playlist with the service's:
		// an equal playlist is replaced by the service's own instance so both read the same
		// current index and state, while a different one replaces the service's playlist only when
		// the service is not preparing, playing or paused, so opening another episode list does
		// not cut off active playback. A missing or empty service playlist is always replaced.
		audioServiceConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className, IBinder service) {
				audioService = ((ServiceBinder<AudioService>)service).serviceRef.get();
				if (audioService != null) {
					audioServiceBound = true;
					
					// Runs before the playlist reconciliation, so it compares against whatever
					// playlist the screen held when the connection arrived.
					updatePlaybackUi();
					
					if (playlist != null) {
						final Playlist servicePlaylist = audioService.getPlaylist(); 
						if (servicePlaylist != null && servicePlaylist.size() != 0) {
							if (playlist.isSameAs(servicePlaylist)) {
								playlist = servicePlaylist;
							}
							else {
								if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
										servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
									audioService.setPlaylist(playlist);
                                    // The same player type value is put into every start and play
                                    // intent and is required by the STATE_CHANGED handler and by
                                    // the adoption branch below, so all of them must stay in
                                    // agreement.
                                    audioService.playerType = 2;
								}
							}
						} else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
						// The goto-current-track item depends on the service's playlist, which may
						// have just changed.
						supportInvalidateOptionsMenu();
						
						// If the shown track is the playlist's current one and the service is
						// paused on that same item, the time label is made steady instead of
						// blinking.
						if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                            if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                                final AudioItem currentTrack = playlist.getCurrentItem();
                                final AudioItem displayedTrack = audioService.getCurrentItem();
                                if (currentTrack != null && currentTrack.matches(displayedTrack)) {
                                    stopBlink();
                                }
                            }
                        }
					}
					else {
						// No playlist yet: adopt the service's playlist if it was started from this activity
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null && servicePlaylist.size() > 0 && 
                            audioService.getPlayerType() == 2) {
			 				// Adopts the playlist only when its className equals this activity's
			 				// class name or is contained in it; for example a stored simple class
			 				// name is contained in the fully qualified name returned by getName.
			 				final String activityClassName = Podcast28558_Episode.this.getClass().getName();
                            if (activityClassName.equals(servicePlaylist.className) ||
                                    activityClassName.contains(servicePlaylist.className)) {
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}

			// Called when the service connection is lost rather than on unbindService; clearing
			// the reference makes isCurrentPlaylistActive and isThisTrackActive return false until
			// the service is bound again.
			public void onServiceDisconnected(ComponentName className) {
				audioServiceBound = false;
				audioService = null;
			}
			
		};
		
		// Binding callback for the cache: it selects this screen's cache file first, because
		// status, position and download queries below are answered from the selected cache, then
		// refreshes the status label, the saved position and the download menu items for the shown
		// episode.
		cacheServiceConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className, IBinder service) {
				audioCacheService = ((ServiceBinder<AudioCacheService>)service).serviceRef.get();
				// Set before the null check, so onStop still unbinds even when the binder's
				// reference yields null.
				cacheServiceBound = true;
				if (audioCacheService != null) {
					
					// Select the appropriate cache
					audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
					
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {

							updateCacheStatus(item.uri);

                            // If the service is playing exactly this track, the live position
                            // comes from updatePlaybackUi and progressUpdater; otherwise the last
                            // position saved in the cache is shown.
                            boolean updatedProgress = false;
                            if (audioService != null) {
                                boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                        audioService.currentTrackIndex == trackIndex;
                                if (currentTrack) {
                                    updatedProgress = true;
                                }
                            }

                            if (!updatedProgress) {
                                updateProgressFromCache(item.uri);
                            }
						}
                        // Runs even when the index does not resolve to an item, in which case
                        // getCurrentUri returns an empty string and the items are judged for that
                        // key.
                        updateDownloadMenu();
					}
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				cacheServiceBound = false;
				audioCacheService = null;
			}
			
		};
		
		// Both buttons get click listeners and are registered for the long-press context menu, as
		// is the surrounding buttons area, whose own click listener is set later by
		// updatePlayButtons.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

	    if (pauseButton == null) {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    }

	    if (pauseButton != null) {
	        pauseButton.setOnClickListener(pauseClickListener);
	        registerForContextMenu(pauseButton);
	    }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
		
		// Resolved only once per instance; later calls keep the value already stored.
		if (analyticsId == -1) {
			analyticsId = AnalyticsIds.getId(
					this, 
					"com.mivorio.dev245803.app709825.Podcast28558");
		}

        if (savedInstanceState != null) {
            // The restored index stays in trackIndex; onStart shows it once the playlist has been
            // loaded from the playlist manager.
            trackIndex = savedInstanceState.getInt(SAVED_TRACK_INDEX_KEY);
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

		// Takes the index from the launching intent's extra and the playlist from the playlist
		// manager before showing the track.
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
                final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

                Playlist currentPlaylist = Podcast28558_PlaylistManager.getCurrentPlaylist();
                playlist = currentPlaylist;
                showTrack(trackIndex);
			}
		}
		
		// Fills the contentAdLayout container in the layout with a banner ad.
		AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys change the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // As an int, -1 equals 0xffffffff, so applyToolbarColor takes its theme branch and
        // resolves the tint from the toolbar_theme attribute.
        applyToolbarColor(-1);
	}

    /**
     * Bundle key under which trackIndex is saved and restored.
     */
    private static final String SAVED_TRACK_INDEX_KEY = "Track";

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved so a recreated activity reopens the same episode; onCreate reads it back with
        // getInt.
        bundle.putInt(SAVED_TRACK_INDEX_KEY, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reuses this screen for a new episode: the playlist is replaced only when the manager has
	 * one, and the view changes only when the intent carries an index other than -1; otherwise the
	 * current episode stays on screen.
	 */
	@Override
	protected void onNewIntent (Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			Playlist currentPlaylist = Podcast28558_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The playlist is fetched from the shared manager only on a start that has none, so a
		// later start keeps the instance, which may be the service's after the binding callback
		// adopted it.
		if (playlist == null) {
			Playlist currentPlaylist = Podcast28558_PlaylistManager.getCurrentPlaylist();
			playlist = currentPlaylist;
			playlist = Podcast28558_PlaylistManager.getCurrentPlaylist();
		}
		
		// An index already held, from saved state or earlier display, wins over the intent's
		// extra.
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				final Intent intent = getIntent();
				final int trTarget = intent != null 
						? intent.getIntExtra(EXTRA_TRACK_INDEX, -1)
						: -1;
				if (trTarget != -1) {
					showTrack(trTarget);
				}
			}
		}

		// Re-read on every start so that a change made in PodcastPreferences applies on return to
		// this screen.
		defaultPlayerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// BIND_AUTO_CREATE creates the service if needed; the ACTION_START action and player type
		// extra travel in the intent handed to bindService.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;				
			final Intent startIntent = new Intent(ACTION_START, null, 
					getApplicationContext(), AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound with its own START action; selectCache runs in the connection
		// callback, not here.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;				
			final Intent startIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered at most once per start and unregistered in
		// onStop, so a null field means it is not registered.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// The new expression cannot yield null, so the receiver is always registered here.
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		// Listens for all eight cache broadcasts; AudioCacheServiceReceiver handles seven of them
		// by name.
		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		
		// audioService is still null here until the connection callback runs, so this call only
		// looks the seek bar up again; the callback repeats it with a live service.
		updatePlaybackUi();
	}

	/**
	 * Persists the cache first, through the bound service or by starting AudioCacheService with
	 * ACTION_SAVE_CACHE and the file name, then unbinds both services, unregisters the receivers
	 * and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (audioCacheService != null) {
			audioCacheService.saveCache(AUDIO_CACHE_FILENAME);
		}
		else {
			final Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null, 
					getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra(EXTRA_FILENAME, AUDIO_CACHE_FILENAME);  // Specify cache filename to save
			startService(saveIntent);
		}

		// Unbinds also while a bind is still pending, since the binding flag alone means
		// bindService was already called with this connection.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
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

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// These two view fields are looked up again lazily the next time they are needed.
		statusTextView = null;
		seekBar = null;
	}
	
	/**
	 * finish is called before the default handling; the default handling also finishes the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Ids for the long-press menu entries; addMenuItem skips an id that is already in the menu.
	 */
	private static final int ID_DOWNLOAD_AND_PLAY = 11;
	private static final int ID_DOWNLOAD = 12;
    private static final int ID_CANCEL_DOWNLOAD = 13;
    private static final int ID_STREAM_ONLY = 14;
    private static final int ID_PLAY_CURRENT_MODE = 15;
    private static final int ID_COMMAND_STOP = 17;
    private static final int ID_COMMAND_DELETE_DOWNLOAD = 19;
    private static final int ID_COMMAND_PAUSE = 16;
    private static final int ID_COMMAND_REWIND = 18;

	/**
	 * Builds the long-press menu for the buttons from the shown episode's cache state and whether
	 * the service is on this track. Apart from the header, nothing is added until both the cache
	 * service and a playlist are available.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// A remote, uncached episode gets download, cancel and stream choices plus pause
				// and stop; any other episode gets play, pause and stop.
				if (item != null && item.isRemote() && 
                    !audioCacheService.isCached(getCurrentUri())) {
					// The file isn't cached yet, so the download items may apply
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, ID_DOWNLOAD, R.string.audio_context_menu_download);
					}
					
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getType(getCurrentUri());
						// Stream-only is offered when the episode is not already streaming,
						// downloading, downloaded, playing or paused; for example a QUEUED or NONE
						// state still offers it.
						if (state != CacheItem.CacheState.STREAMING &&
								state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED &&
								state != CacheItem.CacheState.PLAYING &&
								state != CacheItem.CacheState.PAUSED) {
							addMenuItem(menu, ID_STREAM_ONLY, R.string.audio_context_menu_stream);
		                }
					}
									
					if (isThisTrackActive()) {
						if (audioService.isPlaying()) {
							addMenuItem(menu, ID_COMMAND_PAUSE, R.string.audio_context_menu_pause);
						}
					}

					if (isThisTrackActive()) {
						if (audioService.isPlaying() || audioService.isPaused()) {
							addMenuItem(menu, ID_COMMAND_STOP, R.string.audio_context_menu_stop);
						}
					}

				}
				else if (audioService != null) {
					if (!isThisTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, ID_PLAY_CURRENT_MODE, R.string.audio_context_menu_play);
					}
					if (isThisTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, ID_COMMAND_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, ID_COMMAND_STOP, R.string.audio_context_menu_stop);
					}
				}
				else {
					if (!isThisTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, ID_PLAY_CURRENT_MODE, R.string.audio_context_menu_play);
					}
				}
				
				// Rewind is offered whenever the seek bar is past zero, whether or not anything is
				// playing.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, ID_COMMAND_REWIND, R.string.audio_context_menu_rewind);
				}
                // The cache service is non-null here because the enclosing block requires it.
                if (audioCacheService.isCached(getCurrentUri())) {
                    addMenuItem(menu, ID_COMMAND_DELETE_DOWNLOAD, R.string.audio_context_menu_delete);
                }
			}
		}
	}
	
	/**
	 * Adds an entry only if its id is not already present, so branches that test the same
	 * condition cannot produce duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	/**
	 * Download entries use the bound cache service when available; otherwise they start
	 * AudioCacheService with ACTION_DOWNLOAD and the URI and autoplay extras, so the request is
	 * delivered even while unbound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ID_DOWNLOAD_AND_PLAY:
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentUri(), false, true /* autoPlay */);
            }
            else {
                final Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, getCurrentUri());
                downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
                startService(downloadIntent);
            }
			getActivityTitleForAnalytics();
			return true;
		case ID_DOWNLOAD:
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentUri(), false, false /* autoPlay */);
            }
            else {
                final Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, getCurrentUri());
                downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
			return true;
        // Cancelling works only through a bound cache service; without it the entry does nothing.
        case ID_CANCEL_DOWNLOAD:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUri());
            }
            return true;
		case ID_STREAM_ONLY:
			playTrack(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case ID_PLAY_CURRENT_MODE:
			playTrack(defaultPlayerType);
			getActivityTitleForAnalytics();
			return true;
		case ID_COMMAND_PAUSE:
			if (isThisTrackActive()) {
				pausePlayback();
			}
			return true;
        // Stop is sent as a service command and only when the service holds this playlist, even if
        // it is playing another track of it.
        case ID_COMMAND_STOP:
            if (isCurrentPlaylistActive()) {
                startService(new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class));
            }
           return true;
        // Rewind seeks the service to zero and stores zero as the resume position of the
        // playlist's current item, which may differ from the shown one; the seek bar and label are
        // reset only when the shown track is the playing one.
        case ID_COMMAND_REWIND:
           if (isCurrentPlaylistActive()) {
               audioService.seekTo(0);
               if (audioCacheService != null && playlist != null) {
                   AudioItem currentItem = playlist.getCurrentItem();
                   if (currentItem != null) {
                       audioCacheService.putInt(currentItem.uri, 0);
                   }
               }
               if (findSeekBar() != null && isThisTrackActive()) {
                   seekBar.setProgress(0);
                   setCurrentTime("0:00");
               }
           }
           return true;
        // Deletion, like downloading, goes through the bound service or, when unbound, a DELETE
        // start command carrying the URI.
        case ID_COMMAND_DELETE_DOWNLOAD:
            if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(getCurrentUri());
            }
            else {
                final Intent deleteIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra(EXTRA_FROM_URI, getCurrentUri());
                startService(deleteIntent);
            }
            return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Listener instances are kept in fields so updatePlayButtons can swap the same objects onto
	 * the buttons area.
	 */
	private View.OnClickListener pauseClickListener = new PauseClickListener();
	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private View.OnClickListener playClickListener = new PlayClickListener();
	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
            playTrack(defaultPlayerType);
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28558_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared static checker with the fixed key
		// "material".
		return parentChecker.isParentReachable(this, "material"); 
	}
	
    /**
     * Caches the download, cancel, delete and goto items so their visibility can be changed later
     * without the Menu; when sharing is enabled the share item is shown on the toolbar with its
     * icon.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Request the menu item appears on the toolbar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputed each time the menu is shown: goto is visible only when the service holds this
	 * playlist and its current index is neither -1 nor the shown track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isActivePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// Download and cancel both require canDownload, meaning a remote episode not yet in the
		// cache; delete only requires that it is cached.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			final boolean canDownload = item != null && item.isRemote()
					&& !audioCacheService.isCached(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		// Share text is the title, then author, album and date joined by ", " in parentheses, then
		// the URI. Example: title "Ep", artist "Ann", album "Show" and an unparseable date give
		// "Ep (Ann, Show) " followed by the URI, which is then wrapped in the listening_to string.
		case R.id.share:
			String shareText = "";
			
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					title = audioItem.title;
					String author = audioItem.artist;
                    String album = audioItem.album;
                    String date = audioItem.date;
                    
                    boolean hasAuthor = author != null && author.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    // A date only counts when DateParser can parse it, so an unparseable raw date
                    // is left out of the share text.
                    boolean hasDate = date != null && date.length() > 0 && DateParser.parse(date) != null;
                    
                    if (hasAuthor || hasAlbum || hasDate) {
                        title += " (";
                        if (hasAuthor) {
                        	title += author;
                            if (hasAlbum) {
                            	title += ", " + album;
                            }
                            if (hasDate) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null) {
                                    title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasAlbum) {
                        	title += album;
                            if (hasDate) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null) {
                                    title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasDate) {
                            Date dateValue = DateParser.parse(date);
                            if (dateValue != null) {
                            	title += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        title += ")";
                    }
                    
                    title += " " + audioItem.uri;
                    shareText = title;
				}
			}
			else {
				// Without a playlist, the screen title is shared on its own.
				shareText = title;
			}
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(sendIntent);
			return true;
		case R.id.stop:
            if (isCurrentPlaylistActive()) {
                startService(new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class));
            }
            return true;
		case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentUri(), false, false /* autoPlay */);
            }
            else {
                final Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, getCurrentUri());
                downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;
		case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUri());
            }
			return true;
		// Jumps to whatever track the playlist marks as current, with a toast when there is none
		// or no playlist is loaded.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
        // Same rewind steps as the context menu entry: seek to zero, store zero for the playlist's
        // current item, reset the bar only for the playing track.
        case R.id.rewind:
            if (isCurrentPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null) {
                        audioCacheService.putInt(playlistItem.uri, 0);
                    }
                }
                if (findSeekBar() != null && isThisTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(getCurrentUri());
            }
            else {
                final Intent deleteIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra(EXTRA_FROM_URI, getCurrentUri());
                startService(deleteIntent);
            }
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Re-fetches the seek bar and, only when the service is bound, shows the live position and
	 * duration if the service is prepared on this exact track, or else the position saved in the
	 * cache for the shown item. It then attaches the seek listener again and sets the play/pause
	 * buttons.
	 */
	private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) { 
			boolean isCurrentPlaylist = 
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
			final boolean isCurrentTrack = isCurrentPlaylist && 
				audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				final int seekProgress = audioService.getPosition();
				// A zero or negative position shows "0:00" rather than a formatted time.
				if (seekProgress > 0) {
					seekBar.setProgress(seekProgress);
                    setCurrentTime(TimeFormatter.formatMillis(seekProgress));
				}
				else {
					seekBar.setProgress(0);
                    setCurrentTime("0:00");
				}
				{
					final int duration = audioService.getDuration();
					if (duration > 0) {
	                    setTotalTime(TimeFormatter.formatMillis(duration));
					}
					else {
	                    setTotalTime("0:00");
					}
				}
                if (audioService.isPlaying()) {
    				// Starts polling once a second; progressUpdater keeps rescheduling itself
    				// while the service plays.
    				seekBar.postDelayed(progressUpdater, 1000);
                }
			}
			else {
                // When not live, the saved cache position is shown, or 0 without one; the bar's
                // maximum is left as showTrack set it from the item duration.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getInt(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
			}
			
            // A user drag seeks the service only when this track is active, but the time label and
            // the cache's saved position are updated in every case, so the next play resumes from
            // there via getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        final boolean isCurrentTrack = isCurrentPlaylist && 
                                audioService.currentTrackIndex == trackIndex;
                        
                        
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.putInt(getCurrentUri(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        	// The pause button is shown only when the service is playing this exact track.
        	updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

    /**
     * Stops blinking and leaves the current time label visible.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking needs the time view to have been looked up already; the view is made visible so
     * each blink cycle starts from a shown label.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();

            // If we are showing the text view, make sure it is fully shown
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position into the seek bar and label while the shown track is current, and
     * chains itself with a 1000 ms delay on the seek bar. Once playback pauses it runs one last
     * time and stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && 
					(audioService.isPlaying() || audioService.isPaused())) {

                boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                final boolean isCurrentTrack = isCurrentPlaylist && 
                        audioService.currentTrackIndex == trackIndex;

                if (isCurrentTrack) {
                    final int seekProgress = audioService.getPosition();
                    if (seekProgress > 0) {
                        seekBar.setProgress(seekProgress);
                        setCurrentTime(TimeFormatter.formatMillis(seekProgress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
			}
		} 
	};

    /**
     * Shows the play or the pause button and points the click on the buttons area at the matching
     * action, so a tap on it pauses while playing and plays otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns an empty string when there is no playlist or the index resolves to no item;
     * isCurrentUri and the broadcast handlers reject empty URIs, so such a screen matches no
     * event.
     */
    private String getCurrentUri() {
		final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isCurrentPlaylistActive() {
        return  audioService != null 
            && playlist != null 
            && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Narrower than isCurrentPlaylistActive: the service's current index must also equal the shown
	 * track.
	 */
	private boolean isThisTrackActive() {
        return  audioService != null 
            && playlist != null 
            && playlist.isSameAs(audioService.getPlaylist())
            && audioService.currentTrackIndex == trackIndex;
	}
	
    /**
     * An episode is downloadable unless it is queued, downloading, downloaded or playing; without
     * a cache service the answer is false.
     */
    private boolean isDownloadable(String uri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getType(uri);
            result = state != CacheItem.CacheState.QUEUED && 
                    state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED &&
                    state != CacheItem.CacheState.PLAYING;
        }
        return result;
    }

	/**
	 * Without a cache service this is false, so cancel entries stay hidden.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getType(uri);
			result = state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING;
		}
		return result;
	}

	/**
	 * Null or empty never matches, including when getCurrentUri itself is empty.
	 */
	private boolean isCurrentUri(String uri) {
		return uri != null 
			&& uri.length() > 0
			&& uri.equals(getCurrentUri());
	}

    /**
     * Shows free text in the status line, looking the view up lazily since onStop clears it.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(statusMessage);
        }
    }

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label.
	 */
	private void setCacheStatus(CacheState state) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
        	if (state == CacheState.STOPPED || state == CacheState.READY) {
        		statusTextView.setText("");
        	}
        	else {
        		statusTextView.setText(state.getLabel(this));
        	}
        }
	}
	
	/**
	 * An index that resolves to no item, such as -1 or one past the end, returns early and leaves
	 * trackIndex unchanged. Otherwise it fills the detail views, restores status and saved
	 * position, sets duration and menus, then mirrors the service's playback state.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) {
			return;
		}
		
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		
		this.trackIndex = trackIndex;
		
		final String title = item.title;
		final String description = item.description;
		final String author = item.artist != null ? item.artist : "";
		String date = "";
		if (item.date != null && item.date.length() > 0) {
			final Date dateValue = DateParser.parse(item.date);
			final Date now = new Date();
			if (dateValue != null) {
				// Parseable dates are shown relative to now at minute resolution with abbreviated
				// units; an unparseable date is shown as its raw text.
				date = DateUtils.getRelativeTimeSpanString(
						dateValue.getTime(), now.getTime(), 
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				date = item.date;
			}
		}
		
		TextView titleView = (TextView)findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}
		
		String trackText = "";
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// One-based display: index 0 in a playlist of 12 is passed as 1 and 12 to the x_of_y
			// string.
			trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackView != null) {
				trackView.setVisibility(View.GONE);
			}
		}

		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateView != null) {
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionView = (TextView)findViewById(R.id.description_text);
		if (descriptionView != null) {
			if (description != null) {
				descriptionView.setText(description);
			}
			else {
				descriptionView.setText(getString(R.string.no_description));
			}
		}
		
		TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		if (author.length() > 0) {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(author);
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}
		
		updateCacheStatus(item.uri);
		
        // Applies only a positive saved position; with none the bar keeps its previous progress.
        updateProgressFromCache(item.uri);
        
		// Duration is in seconds while positions are in milliseconds, so 1800 seconds sets a seek
		// bar maximum of 1,800,000.
		if (item.duration > 0) {			
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (findSeekBar() != null) {
            	seekBar.setMax(item.duration * 1000);
            }
		}
		
		updateGotoItem();
		updateDownloadMenu();
		
		// With the service bound, the labels, blinking and status follow its playback state; when
		// it is unbound these stay as set above.
		if (audioService != null) {
			updatePlayButtons(audioService.isPlaying());
		
			final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updatePlaybackUi();
                startBlink();
                // The cache's own state, for example DOWNLOADED, is preferred; PLAYING is shown
                // only when the cache knows nothing about the URI.
                setCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlink();
				setCacheStatus(CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
                startBlink();
                setCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(this.trackIndex);
                    if (item1 != null && item1.isRemote() && (audioCacheService == null || 
                        !audioCacheService.isCached(item1.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
			}
		}
		
		getActivityTitleForAnalytics();
		
		final StringBuilder subtitle = new StringBuilder("Podcast")
			.append(" (").append(AnalyticsIds.getName(this, analyticsId)).append(")");  
	}
	
	/**
	 * Returns the cache state for the URI, or the fallback when the cache service is unbound or
	 * reports NONE.
	 */
	private CacheState resolveCacheState(String uri, CacheState fallback) {
	    CacheItem.CacheState type = audioCacheService != null 
	        ? audioCacheService.getType(uri) 
	        : CacheState.NONE;
	    return type != CacheState.NONE ? type : fallback; 
    }
	
    /**
     * Used when playback stops: zeroes the bar and label without touching the saved cache
     * position.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Only a positive saved position is applied; zero leaves the bar as it is.
     */
    private void updateProgressFromCache(String uri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getInt(uri);
            if (position > 0) {
                if (findSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            }
        }
    }
	
	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			CacheState type = audioCacheService.getType(uri);
			setCacheStatus(type);
		}
	}
	
	/**
	 * Records PAUSED in the cache before asking the service to pause, and only when the service is
	 * on this exact track.
	 */
	private void pausePlayback() {
		if (isCurrentPlaylistActive() && isThisTrackActive()) {
			if (audioCacheService != null) {
				audioCacheService.putType(getCurrentUri(), CacheState.PAUSED);
			}
			startService(new Intent(ACTION_PAUSE, null, getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Points the service at this playlist, then picks a path: local or asset items play at once;
	 * remote cached items play from the cache; remote uncached items stream in STREAM mode or
	 * otherwise download with autoplay. Every play path sends the seek bar position as SEEK_TO and
	 * saves it in the cache.
	 */
	private void playTrack(PlayerType mode) {
		// Ends here when the index is not valid for the playlist, before the service is touched.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
			audioService.setUseCache(true);
        }

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		
		// No cache check is made for local and asset items, and the status is set to PLAYING
		// straight away.
		if (item.isLocal() || item.isAsset()) {
			final Intent playIntent = new Intent(ACTION_PLAY, null, 
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
			int position = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.putInt(item.uri, position);
            }
			setCacheStatus(CacheItem.CacheState.PLAYING);
			startPlayerService(playIntent);
		}
		else {
			// Items that can be neither streamed nor downloaded are not played
			if (!item.isRemote()) {
				return;
			}

            // Remote items need the cache service even for streaming, because resume positions are
            // stored there.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
            else {
                final String uri = item.uri;
                if (audioCacheService.isCached(uri)) {
                    final Intent playIntent = new Intent(ACTION_PLAY, null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    int position = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", position);
                    audioCacheService.putInt(item.uri, position);
                    // If the service is already on this URI and streaming, the label says
                    // STREAMING rather than PLAYING.
                    if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                        setCacheStatus(CacheItem.CacheState.STREAMING);
                    } else {
                        setCacheStatus(CacheItem.CacheState.PLAYING);
                    }
                    startPlayerService(playIntent);
                }
                else {
                    if (mode == PlayerType.STREAM) {
                        final Intent playIntent = new Intent(ACTION_PLAY, null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
                        int position = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", position);
                        audioCacheService.putInt(item.uri, position);
                        // If the service is already on this URI and playing from the cache, the
                        // label says PLAYING rather than STREAMING.
                        if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                            setCacheStatus(CacheItem.CacheState.PLAYING);
                        } else {
                            setCacheStatus(CacheItem.CacheState.STREAMING);
                        }
                        startPlayerService(playIntent);
                    }
                    else {
                        // Downloading needs a downloadable state, a non-empty URI and external
                        // storage; the position is saved first so that the autoplay after the
                        // DOWNLOADED broadcast resumes from it.
                        if (isDownloadable(uri)) {
                            if (uri != null && uri.length() > 0) {
                                if (NetworkPolicy.isExternalStorageAvailable()) {
                                    audioCacheService.putInt(item.uri, getSeekPosition());
                                    boolean downloadStarted = audioCacheService.startDownload(uri, false, true);
                                    if (!downloadStarted) {
                                        Toast.makeText(
                                                this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                                else {
                                    Toast.makeText(
                                            this, 
                                            R.string.error_external_storage_not_available, 
                                            Toast.LENGTH_LONG)
                                        .show();
                                }
                            }
                        }
                    }
                }				
			}
		}
	}

    /**
     * Starts the service with the play command, then binds with the same intent if not yet bound;
     * a bound screen refreshes at once, an unbound one when the connection callback runs.
     */
    private void startPlayerService(Intent playIntent) {
        startService(playIntent);

        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    /**
     * The seek bar's progress in milliseconds, or 0 without a seek bar.
     */
    private int getSeekPosition() {
		return findSeekBar() != null ? seekBar.getProgress() : 0 ;
	}
	
	/**
	 * Writes the elapsed-time label, looking the view up lazily since it may not have been found
	 * yet.
	 */
	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}
	
	private static final String ACTION_START = "com.mivorio.dev245803.app709825.audio.action.START";
	private static final String ACTION_PAUSE = "com.mivorio.dev245803.app709825.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev245803.app709825.audio.action.STOP";
	private static final String ACTION_PLAY = "com.mivorio.dev245803.app709825.audio.action.PLAY";
    /**
     * The launching intents carry the index under this short key, while the service's TRACK_INDEX
     * extras use the full package-qualified name.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev245803.app709825.extra.PLAYER_TYPE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709825.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app709825.extra.FROM_URI";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE";

	/**
	 * Applies playback broadcasts from AudioService to the screen: state changes drive buttons,
	 * blinking and status; position changes move the seek bar and save the position; track changes
	 * follow the service to a new episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE"); 
				int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");
                // A state change is applied only for this player type, when the shown index is the
                // playlist's current one and the broadcast item matches it; otherwise the screen
                // shows idle controls. valueOf throws if the state extra is null or not a constant
                // name.
                if (playerType == 2 && playlist != null && currentItem != null && 
                        playlist.getCurrentIndex() == trackIndex && currentItem.matches(playlist.getCurrentItem())) {
                    updatePlayButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
    				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
    					updatePlaybackUi();
    					startBlink();
    					setCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
    				}
    				else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
    	                stopBlink();
    					setCacheStatus(CacheState.PAUSED);
    				}
    				else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
    					resetProgress();
                        startBlink();
                        setCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                    }
    				else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || 
                                !audioCacheService.isCached(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
    				}
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
                else {
                    resetProgress();
                    updatePlayButtons(false);
                    startBlink();
                }
			}
			else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action)) {
				// Only positions for the shown URI are applied, and each one is also stored as the
				// resume position.
				final String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (isCurrentUri(uri)) {
						final int position = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
			            if (findSeekBar() != null) {
			                seekBar.setProgress(position);
			                setCurrentTime(TimeFormatter.formatMillis(position));
			            }
						if (audioCacheService != null) {
							audioCacheService.putInt(uri, position);
						}
					}
				}
			} 
			else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} 
			else if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track; showTrack ignores -1 and indexes that
				// resolve to no item.
				final int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			}
            else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the playback service is bound.
                if (audioService != null) {
                    setCacheStatus(CacheState.ERROR);
                }
            }
		}
	}
	
	/**
	 * Shows the goto item when the service holds this playlist and its current index differs from
	 * the shown track, and invalidates the menu only when the visibility actually changed.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean newVisibility = audioService != null && trackIndex != -1
                && isCurrentPlaylistActive()
				&& (playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (gotoCurrentTrackItem.isVisible() != newVisibility) {
				gotoCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu(); 
			}
		}
	}
	
	/**
	 * Updates download, cancel and delete visibility from the cache state and invalidates the menu
	 * only when one changed. Here cancel is shown only while the state is DOWNLOADING; without a
	 * cache service or playlist all three are hidden.
	 */
	private void updateDownloadMenu() {
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			boolean updated = false;
			AudioItem item = playlist.getItem(trackIndex);
			final boolean canDownload = item != null && item.isRemote()
					&& !audioCacheService.isCached(uri);
			if (downloadItem != null) {
				boolean newVisibility = canDownload && isDownloadable(uri);
				if (downloadItem.isVisible() != newVisibility) {
					downloadItem.setVisible(newVisibility);
					updated = true; 
				}
			}
			if (cancelDownloadItem != null) {
				boolean newVisibility = canDownload && (audioCacheService != null && audioCacheService.getType(uri) == CacheState.DOWNLOADING);
				if (cancelDownloadItem.isVisible() != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					updated = true; 
				}
			}
			if (deleteItem != null) {
				final boolean newVisibility = audioCacheService.isCached(getCurrentUri());
				if (deleteItem.isVisible() != newVisibility) {
					deleteItem.setVisible(newVisibility);
					updated = true; 
				}
			}
			if (updated) {
				supportInvalidateOptionsMenu(); 
			}
		}
		else {
			boolean updated = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
    			cancelDownloadItem.setVisible(false);
    			updated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updated = true;
			}
			if (updated) {
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private static final String ACTION_DOWNLOAD = "com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD";

	/**
	 * Applies cache broadcasts to the shown episode; each branch acts only when the event's URI,
	 * or the file name for LOADED, matches this screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action)) {
				String path = intent.getStringExtra(EXTRA_FILENAME);
				if (path != null && path.equals(AUDIO_CACHE_FILENAME)) {
					updateDownloadMenu();
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						updateDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
				        if (downloadProgress == null) {
				            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
				        }
				        if (downloadProgress != null) {
				            downloadProgress.setVisibility(View.GONE);
				        }
						updateDownloadMenu();
						// With autoplay the service is told to play the shown index without a
						// SEEK_TO extra; the cache records PLAYING together with the service
						// position when this track is active, or only the type otherwise.
						final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);  
						if (autoPlay) {
							final Intent playIntent = new Intent(ACTION_PLAY, null, 
									getApplicationContext(), AudioService.class);

							setCacheStatus(CacheState.PLAYING);
							
							if (audioCacheService != null) {
								if (playlist != null) {
									int position = isThisTrackActive() ? audioService.getPosition() : -1;
									if (position != -1) {
                                        audioCacheService.putItem(uri, position, CacheState.PLAYING);
                                    }
									else {
										audioCacheService.putType(uri, CacheState.PLAYING);
									}
								}
							}

							playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
							
							startPlayerService(playIntent);
						}
						else {
							// Without autoplay, DOWNLOADED is recorded with the service's position
							// when it is bound, or as a type alone when it is not.
							setCacheStatus(CacheState.DOWNLOADED);
							if (audioCacheService != null) {
								if (playlist != null) {
									int position = audioService != null ? audioService.getPosition() : -1;
									if (position != -1) {
                                        audioCacheService.putItem(uri, position, CacheState.DOWNLOADED);
                                    }
									else {
										audioCacheService.putType(uri, CacheState.DOWNLOADED);
									}
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						setCacheStatus(CacheState.CANCELLED);
						updateDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
		                setStatusMessage(context.getString(R.string.status_deleted));
		                if (handler != null) {
		                    // The deletion message stays for 4500 ms, after which it is replaced
		                    // by the playing or paused state, or by the cache's state for the URI,
		                    // and the menus are refreshed.
		                    handler.postDelayed(new Runnable() {
                                @Override public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setCacheStatus(CacheState.PLAYING); 
                                        }
                                        else if (audioService.isPaused()) {
                                            setCacheStatus(CacheState.PAUSED); 
                                        }
                                        else {
		                                    if (audioCacheService != null) {
		                                        setCacheStatus(audioCacheService.getType(getCurrentUri()));
		                                    }
                                        }
                                    }
                                    else {
                                    if (audioCacheService != null) {
                                        setCacheStatus(audioCacheService.getType(getCurrentUri()));
                                    }
                                    }
                                    updateDownloadMenu();
                                }
		                    }, 4500);
		                }
		                Toast.makeText(
		                        Podcast28558_Episode.this, 
		                        context.getString(R.string.downloaded_file_deleted), 
		                        Toast.LENGTH_LONG)
		                    .show();
					}
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes carry the URI in the FILE extra, not FROM_URI; valueOf throws if
				// the status is not a constant name.
				final String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						final String status = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATUS");
						if (status != null) {
	                        CacheState state = CacheState.valueOf(status);
							setCacheStatus(state);
							updateDownloadMenu();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
	                        // A non-empty message is shown verbatim inside error_message;
	                        // otherwise the generic ERROR label is used.
	                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							setCacheStatus(CacheState.ERROR);
						}
						updateDownloadMenu();
					}
				}
			}
		}
	}	
	
	/**
	 * Mirrors downloader progress, cancellation and errors for the shown episode into the status
	 * line, progress bar and download menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						long progress = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.TOTAL_BYTES", 0);
						// With a known total, both byte counts go through toProgressValue before
						// reaching the int-based ProgressBar, which hides once progress reaches
						// the total; with an unknown total only the byte count is shown.
						if (total > 0) {
	                        setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
	                        int progressInt = TimeFormatter.toProgressValue(progress);
	                        int totalInt = TimeFormatter.toProgressValue(total);
	                        if (downloadProgress == null) {
	                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                        }
	                        if (downloadProgress != null) {
	                            downloadProgress.setMax(totalInt);
	                            downloadProgress.setProgress(progressInt);
	                            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
	                        }
						}
						else {
	                        setStatusMessage(TimeFormatter.formatByteSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						setCacheStatus(CacheState.CANCELLED);
				        if (downloadProgress == null) {
				            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
				        }
				        if (downloadProgress != null) {
				            downloadProgress.setVisibility(View.GONE);
				        }
						updateDownloadMenu();
					}
				}
			}
			else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
	                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							setCacheStatus(CacheState.ERROR);
						}
				        if (downloadProgress == null) {
				            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
				        }
				        if (downloadProgress != null) {
				            downloadProgress.setVisibility(View.GONE);
				        }
						updateDownloadMenu();
					}
				}
			}
		}
	}	
 
    /**
     * An opaque white swatch leaves the control and header backgrounds unchanged; the text tint is
     * applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int swatchTextColor) {
        if (primarySwatchColor != 0xffffffff) {
            this.toolbarSwatchColor = primarySwatchColor;
            LinearLayout musicControlsBg = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsBg != null) {
                musicControlsBg.setBackgroundColor(toolbarSwatchColor);
            }
            LinearLayout episodeBg = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeBg != null) {
                episodeBg.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(swatchTextColor);
    }

    /**
     * Opaque white (0xffffffff, the same int as -1) selects the tint from the toolbar_theme
     * attribute, keeping the previous tint if that attribute resolves to 0; any other value is
     * used directly. The tint is then applied to both icons and five text views.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == 0xffffffff) {
            int swatchTextTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (swatchTextTheme != 0) {
                this.toolbarColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, swatchTextTheme));
            }
        }
        else {
            this.toolbarColor = toolbarTextColor;
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarColor);
        }

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(toolbarColor);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(toolbarColor);
        }

        TextView trackView = (TextView)findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(toolbarColor);
        }

        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(toolbarColor);
        }
    }
}
