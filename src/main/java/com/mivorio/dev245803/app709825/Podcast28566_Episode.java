/*
 * Drives the screen for one podcast episode. It shows one item of the shared playlist, plays and
 * pauses it through a bound AudioService, and downloads, cancels or deletes its cached copy
 * through a bound AudioCacheService. onStart takes the playlist from Podcast28566_PlaylistManager,
 * shows a track, binds both services and registers three broadcast receivers; onStop saves the
 * cache file, unbinds and unregisters them. Service callbacks, receivers and menu handlers refresh
 * the seek bar, time labels, status text, buttons and menu items, and act only when an event
 * concerns the shown track, matched by URL or by playlist identity plus track index. A seek
 * position per URL is stored with the cache service's putInt and read back with getInt.
 */
package com.mivorio.dev245803.app709825;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import com.mivorio.dev245803.app709825.AudioService.PlaybackState;
import com.mivorio.dev245803.app709825.CacheItem.CacheState;

import java.util.Date;

public class Podcast28566_Episode extends MivorioActivity
{
	/**
	 * Gates the two download entries in the context menu and the whole download, cancel and delete
	 * block in onPrepareOptionsMenu. While it is false those options menu items are hidden there.
	 */
	private static boolean downloadsEnabled = false;
	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it with the
	 * key "material".
	 */
	private static ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * -1 means the id has not been looked up yet. onCreate fills it once per instance from
	 * AnalyticsIds, and loadTrack uses it to build a category name.
	 */
	int podcastId = -1;
	
	/**
	 * Starts as the manager's playlist but may be swapped for the audio service's own instance
	 * when isSameAs holds. After that swap getCurrentIndex follows the service's track, which the
	 * goto-current-track logic relies on.
	 */
	private Playlist playlist;
	/**
	 * Index of the item on screen, -1 until loadTrack accepts an index. It differs from
	 * playlist.getCurrentIndex(), which is the track the service is on, and it is saved under the
	 * key "Track" across recreation.
	 */
	private int currentTrackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean showShareAction = false;
	/**
	 * Mode used by the play button and the context menu's play entry; onStart overwrites it on
	 * each start with the preference from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Used only to post the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint for the play and pause icons and the time, status, track and date labels;
	 * applyToolbarColor replaces it.
	 */
	private int iconTintColor = 0xDFFFFFFF;
	/**
	 * Set only by onToolbarSwatchReady, and only when the swatch is not Color.WHITE.
	 */
	private int toolbarSwatchColor;

	/**
	 * Cached view lookups. Each is found lazily on first use; onStop clears statusText and seekBar
	 * so the next use looks them up again.
	 */
	private TextView statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private ProgressBar downloadProgress;
	/**
	 * Captured in onCreateOptionsMenu; stays null until the menu exists, so every update checks it
	 * first.
	 */
	private MenuItem gotoCurrentTrackItem;
	
	/**
	 * Single listener instances, so updatePlayPauseButtons can swap them on buttonsLayout without
	 * allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * serviceBound is set only once onServiceConnected gets a non-null service. bindPending is set
	 * before bindService so a second onStart before the callback does not bind again; onStop
	 * clears both.
	 */
	private ServiceConnection audioConnection;
	private boolean serviceBound;
	private AudioService audioService;
	private boolean bindPending;

	/**
	 * Same pattern as the audio connection. cacheBindRequested blocks a repeat bind until onStop
	 * resets it.
	 */
	private ServiceConnection cacheConnection;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private boolean cacheBindRequested;

	/**
	 * progressBlinker runs the toggle below; blinkVisible is the phase it shows next and flips on
	 * each tick.
	 */
	private BlinkTimer progressBlinker;
	private boolean blinkVisible;
	
	/**
	 * Captured in onCreateOptionsMenu and toggled by onPrepareOptionsMenu and
	 * updateDownloadMenuItems; null until the menu has been created.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Each receiver is non-null only between onStart and onStop. The null checks in onStart keep
	 * them from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	
	/**
	 * Skips an id already in the menu, so the same entry cannot appear twice even if
	 * super.onCreateContextMenu or an earlier branch added it.
	 */
	private static void addContextMenuItem(ContextMenu menu, int menuId, int titleResId)
	{
		if (menu.findItem(menuId) == null)
		{
			menu.add(Menu.NONE, menuId, Menu.NONE, titleResId);
		}
	}
	
	/**
	 * Builds both service connections and the blink timer. Their callbacks read and write this
	 * activity's fields, so they act on whatever playlist and track are current when the service
	 * connects.
	 */
	public Podcast28566_Episode()
	{
		super();
		audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// The binder carries a reference to the service object. If serviceRef.get()
				// returns null nothing below runs, serviceBound stays false and bindPending stays
				// set until onStop.
				audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				if (audioService != null)
				{
					serviceBound = true;
					// Runs before the playlist reconciliation below, so it compares against the
					// playlist this screen already holds.
					refreshPlaybackUi();
					// When this screen has a playlist, the service gets ours if it has none. If
					// the lists are the same, ours is replaced by the service's instance. If they
					// differ, ours is pushed only when the service is not preparing, playing or
					// paused.
					if (playlist != null)
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.size() == 0)
						{
							// Service has no playlist, send it the playlist we are using.
							audioService.setPlaylist(playlist);
							// The service's playerType is set to 2 every time a playlist is handed
							// to it here; the same value is compared in the else branch and in the
							// STATE_CHANGED receiver.
							audioService.playerType = 2;
						}
						else
						{
							// Adopting the service's instance means later calls to
							// playlist.getCurrentIndex() report the service's track rather than a
							// stale copy.
							if (playlist.isSameAs(servicePlaylist))
							{
								// Service playlist is same as ours, so use the existing one.
								playlist = servicePlaylist;
							}
							else
							{
								// In these three states the service keeps its other list, and this
								// screen keeps its own, so isPlaylistActive stays false and the
								// controls act only on this screen's item.
								if (servicePlaylist.playbackState == PlaybackState.Preparing || servicePlaylist.playbackState == PlaybackState.Playing || servicePlaylist.playbackState == PlaybackState.Paused)
								{
									// Service already playing some other list, do nothing.
								}
								else
								{
									// The service playlist is there, but we're not playing, so we
									// can override it. Use ours.
									audioService.setPlaylist(playlist);
									audioService.playerType = 2;
								}
							}
						}
						
						// Forces onPrepareOptionsMenu to run again now that audioService is set,
						// so the goto item reflects the service's track.
						supportInvalidateOptionsMenu();
					
						if (audioService != null)
						{
							// When the service is paused on the same file that is shown, the time
							// label stops blinking and stays visible.
							if (playlist.getCurrentIndex() == currentTrackIndex && audioService.playbackState == PlaybackState.Paused)
							{
								AudioItem currentItem = playlist.getCurrentItem();
								if (currentItem != null)
								{
									boolean sameFile = currentItem.matches(audioService.getCurrentItem());
									if (sameFile)
									{
										stopBlinking();
									}
								}
							}
						}
					}
					else
					{
						// Check that the service is not currently playing something else.
						Playlist servicePlaylist = audioService.getPlaylist();
						// This screen has no playlist yet. It takes the service's list only when
						// the list is non-empty, the service's player type is 2, and the list's
						// className matches this class.
						if (servicePlaylist != null && servicePlaylist.size() > 0)
						{
							// The service already has a playlist in this player mode.
							// See whether it is ours before displaying it.
							if (audioService.getPlayerType() == 2)
							{	
								String ourClassName = getClass().getName();
								// contains also accepts a className that is part of this class's
								// name, e.g. a stored "…Podcast28566" matches
								// "…Podcast28566_Episode"; equals alone would reject it.
								if (ourClassName.equals(servicePlaylist.className) || ourClassName.contains(servicePlaylist.className))
								{
									// There is a playlist, and it's the one we want.  So load it as our
									// playlist and display the current track.
									playlist = servicePlaylist;
									// Shows the track the service is on, which also sets
									// currentTrackIndex.
									loadTrack(playlist.getCurrentIndex());
								}
							}
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Android calls this when the connection is lost unexpectedly. The binding stays
				// registered, and onStop still unbinds it because bindPending is still true.
				serviceBound = false;
				audioService = null;
			}
		};
		
		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// cacheBound is set even if the reference is null, so onStart will not rebind, and
				// onStop still unbinds.
				cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				cacheBound = true;

				if (cacheService != null)
				{
					// Selects the same cache file name that onStop saves and that the LOADED
					// receiver checks for.
					cacheService.selectCache("Podcast28566_cache.dat");

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(currentTrackIndex);
						if (item != null)
						{
							updateCacheStatus(item.uri);
							boolean audioServiceIsPlayingThis = false;
							if (audioService != null)
							{
								// When the service is on this exact track its live position is
								// authoritative. Restoring the saved position here would overwrite
								// the seek bar with an older value.
								if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex)
								{
									audioServiceIsPlayingThis = true;
								}
							}
							// Only restore progress if audioservice isn't playing this track.
							if (!audioServiceIsPlayingThis)
							{
								restoreProgress(item.uri);
							}
						}
						
						// The cache is only now reachable, so the download, cancel and delete
						// items can be computed.
						updateDownloadMenuItems();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				cacheService = null;
			}
		};

		// create a Runnable for blinking the time indicator
		progressBlinker = new BlinkTimer(new Runnable()
		{
			// Called by BlinkTimer on each tick. Each call shows or hides the current-time label
			// and flips the phase, so two ticks make one blink.
			public void run()
			{
	            if (currentTimeText != null)
	            {
	            	if (blinkVisible)
	            	{
	               		currentTimeText.setVisibility(View.VISIBLE);
	            	}
	            	else
	            	{
	               		currentTimeText.setVisibility(View.INVISIBLE);
	            	}
	           	
	            	blinkVisible = !blinkVisible;
	            }
			}
		});

	}
	
	/**
	 * Lazy lookup. onStop clears the field, so after a stop and start the view is found again
	 * here.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * The cache's state wins unless it is NONE or the cache is unbound. For example, with the
	 * cache reporting STREAMING and a default of PLAYING the result is STREAMING; with no cache
	 * service the default is returned.
	 */
	private CacheState resolveCacheStatus(String filename, CacheState defaultStatus)
	{
		CacheState status = CacheState.NONE;
		if (cacheService != null)
		{
			status = cacheService.getType(filename);
		}
		if (status == CacheState.NONE)
		{
			status = defaultStatus;
		}
		return status;
	}
	
	/**
	 * Color.WHITE selects the toolbar theme's color; any other value is used as given. If the
	 * theme attribute resolves to 0, iconTintColor keeps its previous value, and it is still
	 * applied to the views below.
	 */
	private void applyToolbarColor(int iconColor)
	{
		// -1 means none: use the toolbar theme color.  It gets overridden
		// by the toolbar swatch color later, when that is available.
		if (iconColor == Color.WHITE)
		{
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				android.content.res.Resources.Theme resId2 = ThemeUtils.resolveStyle(this, resId);
				iconTintColor = ThemeUtils.resolveColor(resId2);
			}
		}
		else
		{
			iconTintColor = iconColor;
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			// SRC_IN keeps only the icon's shape and fills it with the tint, replacing the
			// drawable's own color.
			playImage.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(iconTintColor);
		}		

		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(iconTintColor);
		}		

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(iconTintColor);
		}		

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(iconTintColor);
		}		

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(iconTintColor);
		}		
	}

	/**
	 * startService keeps the service running beyond the binding. If already bound,
	 * onServiceConnected will not fire again, so the UI is refreshed directly instead.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);

		if (!serviceBound)
		{
           	bindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28566_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The array resource lists the class names the base class treats as parents of this
		// screen.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the key "material".
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		
		super.onBackPressed();
	}

	/**
	 * Handles ids 11 to 19 added by onCreateContextMenu; any other id goes to the base class. When
	 * the cache service is not bound, download and delete fall back to an intent that starts
	 * AudioCacheService with the URL in FROM_URI.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case 11: // download and play
				if (cacheService != null)
				{
					// The third argument true matches AUTOPLAY true in the intent fallback. The
					// DOWNLOADED receiver then starts playback once the file arrives.
					cacheService.startDownload(getCurrentUrl(), false, true);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
					startService(intent);
				}
									
				String actionName = getActivityTitleForAnalytics();
				
				handled = true;
				break;
	
			case 12: // download
				if (cacheService != null)
				{
					cacheService.startDownload(getCurrentUrl(), false, false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
					startService(intent);
				}
				handled = true;
				break;
	
			case 13: // cancel download
				// There is no intent fallback here, so with the cache unbound the selection is
				// consumed without effect.
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUrl());
				}
				handled = true;
				break;
	
			case 14: // stream
				// Streams regardless of the preferred mode, while 15 uses playerType from
				// preferences.
				playCurrentTrack(PlayerType.STREAM);
									
				actionName = getActivityTitleForAnalytics();
				
				handled = true;
				break;
	
			case 15: // play
				playCurrentTrack(playerType);
		
				actionName = getActivityTitleForAnalytics();
				
				handled = true;
				break;
	
			case 16: // pause
				// Pauses only when the service is on the shown track of the same playlist.
				if (isCurrentTrackActive())
				{
					pausePlayback();
				}
				handled = true;
				break;
		
			case 17: // stop
				if (isPlaylistActive())
				{
					// Stop is sent as a STOP intent through startService rather than as a direct
					// call on the bound service.
					Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);			
				}
				handled = true;
				break;
	
			case 18: // go to beginning
				if (isPlaylistActive())
				{
					// Seeks the service to the start and stores 0 as the saved position of the
					// playlist's current item. The seek bar is reset only if that item is the one
					// on screen.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheService.putInt(currentItem.uri, 0);
						}
					}
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				handled = true;
				break;
									
			case 19: // delete
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUrl());
				}
				else
				{
		            Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUrl());
		            startService(intent);
				}
				handled = true;
				break;
		}
		
		// Ids not handled above, including ones added by the base class, reach super.
		if (!handled)
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast28566_activity_title);

        if (playButton == null)
        {
        	// The buttons are registered for a context menu, so a long press opens the audio menu
        	// built in onCreateContextMenu.
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(playClickListener);
        	registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        
        if (buttonsLayout == null)
        {
        	buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null)
        {
        	registerForContextMenu(buttonsLayout);
        }
        
        // Looked up only while still -1, so it is computed once per instance.
        if (podcastId == -1)
        {
        	podcastId = AnalyticsIds.getId(this, "com.mivorio.dev245803.app709825.Podcast28566");
        }

		if (savedInstanceState != null)
		{
	   		// On a fresh instance playlist is still null here, so the restored index is not loaded
	   		// yet; onStart sees currentTrackIndex != -1 and loads it.
	   		currentTrackIndex = savedInstanceState.getInt("Track");
	   		if (playlist != null && currentTrackIndex != -1)
			{
				loadTrack(currentTrackIndex);
			}
		}

        // Also needs a playlist, so on a fresh instance the intent's TRACK_INDEX is handled by
        // onStart instead.
        if (playlist != null && currentTrackIndex == -1)
	    {
    		Intent intent = getIntent();
			if (intent != null)
			{
			    int index = intent.getIntExtra("TRACK_INDEX", -1);
			    playlist = Podcast28566_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
	    }
        
		// Load content ad.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Color.WHITE selects the theme's toolbar color until onToolbarSwatchReady supplies
		// another.
		applyToolbarColor(Color.WHITE);
	}

	/**
	 * Beyond the header, entries are added only while both the cache service and a playlist are
	 * present. Remote items not yet cached get download, cancel and stream options; cached or
	 * local items get play. Pause, stop, rewind and delete depend on the service state, the bar
	 * position and the cache.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem(currentTrackIndex);
				if (item != null && item.isRemote() && !cacheService.isCached(getCurrentUrl()))
				{
		            // Download entries need downloadsEnabled and isStreamable. Cancel appears for
		            // a QUEUED or DOWNLOADING URL.
		            if (downloadsEnabled && isStreamable(getCurrentUrl()))
		            {
		            	addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
			            addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
		            }
		            
		            if (isQueuedOrDownloading(getCurrentUrl()))
	            	{
	            		addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	            	}
		            
			   		// This test differs from isStreamable: it also excludes STREAMING and PAUSED
			   		// but allows QUEUED. A QUEUED URL therefore gets Stream and Cancel but no
			   		// Download entries.
			   		boolean streamable = false;
					if (cacheService != null)
					{
						CacheState state = cacheService.getType(getCurrentUrl());
						if (   state != CacheState.STREAMING 
							&& state != CacheState.DOWNLOADING 
							&& state != CacheState.DOWNLOADED
							&& state != CacheState.PLAYING
							&& state != CacheState.PAUSED)
						{
							streamable = true;
						}
					}
					if (streamable)
					{
		            	addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
		            }

					// Pause appears only while the service plays the shown track; stop appears
					// while it plays or is paused on it.
					if (isCurrentTrackActive() && audioService.isPlaying())
	            	{
		            	addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
	            	}
	            	
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
	            	{
		            	addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
	            	}
				}
				else
				{
					// Play is offered unless the shown track is the one already playing.
					if (audioService != null)
					{
						if (!isCurrentTrackActive() || !audioService.isPlaying())
						{
			            	addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
						}

						if (isCurrentTrackActive() && audioService.isPlaying())
		            	{
			            	addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
		            	}
		            	
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
		            	{
			            	addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
		            	}
					}
					else 
					{
						// With audioService null, isCurrentTrackActive is false, so the condition
						// short-circuits to true without touching audioService and Play is added.
						if (!isCurrentTrackActive() || !audioService.isPlaying())
						{
			            	addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
            	
            	// Reads the field rather than getSeekBar, so rewind appears only when the bar was
            	// looked up earlier and its progress is above 0.
            	if (seekBar != null)
            	{
            		if (seekBar.getProgress() > 0)
            		{
		            	addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            		}
            	}
            	
            	// Delete appears whenever the URL is in the cache, whichever branch ran above.
            	if (cacheService.isCached(getCurrentUrl()))
            	{
                	addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            	}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// The items are kept so later methods can toggle their visibility without a Menu argument.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove the share item when it is not used.
			menu.removeItem(R.id.share);
		}
		// Passes the inflater on to the base class's three-argument overload for its own menu
		// handling.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Replacing the stored intent means a later onStart reads the new TRACK_INDEX. The
			// playlist is replaced only when the manager returns one, and an index of -1 leaves
			// the shown track as it is.
			setIntent(intent);
	
			Playlist pl = Podcast28566_PlaylistManager.getCurrentPlaylist();
			if (pl != null)
			{
				playlist = pl;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				loadTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
	
			case R.id.share:
				// With a playlist but no valid item shareText stays empty. With no extras the text
				// is "T url". With only a date that parses it is "T (<formatted date>) url", with
				// no leading comma.
				String shareText = "";
				String activityTitle = this.getTitle().toString();
				
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(currentTrackIndex);
					if (item2 != null)
					{
						String title = item2.title;
						String artist = item2.artist;
						String album = item2.album;
						String date = item2.date;
				
						boolean haveArtist = (artist != null && artist.length() > 0);
						boolean haveAlbum = (album != null && album.length() > 0);
						boolean haveDate = (date != null && date.length() > 0 && DateParser.parse(date) != null);
						// Extra fields go in brackets. For example, title T with artist A and
						// album B gives "T (A, B) url". A date that cannot be parsed is left out.
						if (haveArtist || haveAlbum || haveDate)
						{
							title += " (";
							if (haveArtist)
							{
								title += artist;
								if (haveAlbum)
								{
									title += ", " + album;
								}
								if (haveDate)
								{
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveAlbum)
							{
								title += album;
								if (haveDate)
								{
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveDate)
							{
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null)
								{
									title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						shareText = title + item2.uri;
					}
				}
				else
				{
					// Without a playlist the activity title is shared instead of an episode.
					shareText = activityTitle;
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The text is wrapped in the listening_to format string before sending.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(sendIntent);
				
				handled = true;
				break;

			case R.id.stop:
				if (isPlaylistActive())
				{
					// Sent only when the service holds the same playlist, as in the context menu's
					// stop.
					Intent intent1 = new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent1);			
				}
				handled = true;
				break;
				
			case R.id.download:
				if (cacheService != null)
				{
					// The third argument false means no automatic playback after download,
					// matching AUTOPLAY false in the fallback intent.
					cacheService.startDownload(getCurrentUrl(), false, false);
				}
				else
				{
					Intent intent1 = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent1.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUrl());
					intent1.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
					startService(intent1);
				}
				handled = true;
				break;
	
			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUrl());
				}
				handled = true;
				break;
	
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// Returns the service's track when the service's playlist instance has been
					// adopted. Otherwise it is the manager playlist's own current index.
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						loadTrack(index);
					}
					else
					{
						Toast toast = Toast.makeText(Podcast28566_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					Toast toast = Toast.makeText(Podcast28566_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				handled = true;
				break;
				
			case R.id.rewind:
				if (isPlaylistActive())
				{
					// Same steps as the context menu's rewind: the service seeks to 0, and the
					// saved position of the playlist's current item is set to 0.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem episodeItem = playlist.getCurrentItem();
						if (episodeItem != null)
						{
							cacheService.putInt(episodeItem.uri, 0);
						}
					}
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				handled = true;
				break;
				
			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUrl());
				}
				else
				{
		            Intent intent1 = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            intent1.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUrl());
		            startService(intent1);
				}
				handled = true;
				break;
		}
		
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
    protected void onPause()
    {
        super.onPause();
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto item is visible only when the service holds the same playlist and its current
		// index differs from the shown one. For example, with the service on 3 and the screen
		// showing 5 it is visible; with the screen showing 3 it is hidden.
		if (gotoCurrentTrackItem != null)
		{
        	if (playlist != null && audioService != null)
        	{
        		boolean active = (playlist.isSameAs(audioService.getPlaylist()));
        		int currentIndex = playlist.getCurrentIndex();
        		boolean visible = active && (currentIndex != -1) && (currentIndex != currentTrackIndex);
        		gotoCurrentTrackItem.setVisible(visible);
        	}
        	else
        	{
        		gotoCurrentTrackItem.setVisible(false);
        	}
		}

		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			// A missing item or a non-remote item hides all three download items. Here cancel
			// shows for QUEUED or DOWNLOADING, while updateDownloadMenuItems tests only
			// DOWNLOADING.
			boolean isLocalOnlyImport = (item == null || !item.isRemote());
			boolean cached = cacheService.isCached(url);
			boolean downloadOption = !isLocalOnlyImport && !cached;
			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadOption && isStreamable(url));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(downloadOption && isQueuedOrDownloading(url));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(!isLocalOnlyImport && cached);
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    protected void onResume()
    {
        super.onResume();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save the current track index.
		super.onSaveInstanceState(savedInstanceState);
		
		// Read back under the same key in onCreate.
		savedInstanceState.putInt("Track", currentTrackIndex);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Fetched only while null, so a playlist adopted from the service survives a stop and
		// start.
		if (playlist == null)
		{
			playlist = Podcast28566_PlaylistManager.getCurrentPlaylist();
			this.playlist = Podcast28566_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
	    {
			// A track already chosen wins over the intent's TRACK_INDEX; a missing extra gives -1
			// and nothing is loaded.
			if (currentTrackIndex != -1)
			{
				loadTrack(currentTrackIndex);
			}
			else
			{
		    	Intent intent = this.getIntent();
				if (intent != null)
			    {
			      	int index = intent.getIntExtra("TRACK_INDEX", -1);
			      	if (index != -1)
			      	{
			    	  loadTrack(index);
			      	}
			    }
			}
		}
        
        // Read on every start, so a change made in PodcastPreferences takes effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // Bind service.
		if (!serviceBound && !bindPending)
		{
			// Set before bindService so a repeated onStart before onServiceConnected does not bind
			// twice.
			bindPending = true;
			
			Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
        	bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

    	// Bind cache service.
		if (!cacheBound && !cacheBindRequested)
		{
			// Same guard for the cache service; onStop resets it so the next start binds again.
			cacheBindRequested = true;
			
			bindService(new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), 
					cacheConnection, 
					Context.BIND_AUTO_CREATE);
		}
		
        // Each receiver is registered once per start and unregistered in onStop, which nulls the
        // field so the next start registers it again.
        if (audioServiceReceiver == null)
        {
		    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
		    intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
               	registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (fileDownloaderReceiver == null)
        {
		    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
		    intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		    fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
               	registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        
        if (cacheServiceReceiver == null)
        {
		    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
		    intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
		    intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		    cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
            {
            	registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        // Usually no service is connected yet, and then this only looks up the seek bar; the full
        // refresh comes from onServiceConnected.
        refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (cacheService != null)
		{
			// Saves under the same file name chosen by selectCache. Without a bound service the
			// save is requested through a SAVE_CACHE intent carrying that name.
			cacheService.saveCache("Podcast28566_cache.dat");
		}
		else
		{
			// Ask the cache service to save the cache.
			Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", "Podcast28566_cache.dat");
			startService(intent);
		}

		if (serviceBound || bindPending)
		{
			// Unbinding while the bind is only pending also cancels it. Resetting both flags lets
			// the next onStart bind again.
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null)
		{
			this.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (cacheServiceReceiver != null)
		{
			this.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Clear the cached views; they are looked up again when needed.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor)
	{
		// A white swatch leaves the control and header backgrounds unchanged. iconColor is still
		// applied, and white there selects the theme color.
		if (swatchColor != Color.WHITE)
		{
			toolbarSwatchColor = swatchColor;
	
	    	LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	    	if (musicControls != null)
	    	{
	    		musicControls.setBackgroundColor(toolbarSwatchColor);
	    	}

	    	LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
	    	if (headerLayout != null)
	    	{
	    		headerLayout.setBackgroundColor(toolbarSwatchColor);
	    	}
		}

		applyToolbarColor(iconColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	private boolean isPlaylistActive()
	{
		// Checks playlist identity only. With the service on index 2 of the same list and the
		// screen on 4 this is true, while isCurrentTrackActive is false.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isCurrentFile(String filename)
	{
		// A null or empty filename never matches, even when getCurrentUrl returns an empty string
		// because no item is shown.
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl()));
	}

	private boolean isCurrentTrackActive()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex);
	}

	private boolean isStreamable(String url)
	{
		boolean streamable = false;
		if (cacheService != null)
		{
			CacheState state = cacheService.getType(url);
			if (   state != CacheState.QUEUED
				&& state != CacheState.DOWNLOADING 
				&& state != CacheState.DOWNLOADED
				&& state != CacheState.PLAYING)
			{
				streamable = true;
			}
		}
		
		return streamable;
	}

	private boolean isQueuedOrDownloading(String url)
	{
		boolean queuedOrDownloading = false;
		if (cacheService != null)
		{
			CacheState state = cacheService.getType(url);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
			{
				queuedOrDownloading = true;
			}
		}
		return queuedOrDownloading;
	}

	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem episodeItem = playlist.getItem(index);
			if (episodeItem != null)
			{
				currentTrackIndex = index;
	
				String title = episodeItem.title;
				String description = episodeItem.description;
				String dateText = "";
				if (episodeItem.date != null && episodeItem.date.length() > 0)
				{
					Date date = DateParser.parse(episodeItem.date);
					Date today = new Date();
					if (date != null)
					{
						// A relative span with minute resolution against the current time. A date
						// that does not parse is shown as the raw string.
						CharSequence relativeText = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateText = relativeText.toString();
					}
					else
					{
						dateText = episodeItem.date;
					}
				}
	
				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(title);
				}
	
				textView = (TextView)findViewById(R.id.track_text);
				if (currentTrackIndex == -1 || playlist == null)
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					// Current track:
					String trackText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
					// "x of y" is 1-based, e.g. index 0 of a 12-item playlist gives 1 and 12.
					if (textView != null)
					{
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				}
	
				textView = (TextView)findViewById(R.id.date_text);
				if (dateText == null || dateText.length() <= 0)
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				}
	
				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null)
				{
					if (description != null)
					{
						textView.setText(description);
					}
					else
					{
						// A null description shows the no_description string; an empty one is set
						// as is.
						textView.setText(getString(R.string.no_description));
					}
				}

				TextView heading = (TextView)findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				textView = (TextView)findViewById(R.id.artist_text);
				// Heading, divider line and text are shown or hidden together depending on whether
				// an artist name is present.
				String artistName = episodeItem.artist != null ? episodeItem.artist : "";
				if (artistName.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(artistName);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				// Status and saved position come from the cache first; the playback state below
				// may then replace the status text.
				updateCacheStatus(episodeItem.uri);
				restoreProgress(episodeItem.uri);
	
				// The item duration is in seconds, and the bar max is in milliseconds to match
				// service positions. For example, 1800 s gives a max of 1800000. A duration of 0
				// or less leaves the max and total text unchanged.
				if (episodeItem.duration > 0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(episodeItem.duration));
					SeekBar seekBar = getSeekBar();
		            if (seekBar != null)
		            {
		            	seekBar.setMax(episodeItem.duration * 1000);
		            }
				}
				
				updateGotoMenuItem();
				updateDownloadMenuItems();

		        // The same state-to-UI mapping as the STATE_CHANGED receiver. Playing blinks and
		        // shows the cache-resolved status, Paused stops blinking, Stopped resets progress,
		        // and Preparing shows "buffering" for remote files that are not cached.
		        if (audioService != null)
		        {
		            updatePlayPauseButtons(audioService.isPlaying());
	
		            PlaybackState state = audioService.getPlaybackState();
	            	if (state == PlaybackState.Playing)
	            	{
	            		refreshPlaybackUi();
	            		startBlinking();
	            		setStatusText(resolveCacheStatus(getCurrentUrl(), CacheState.PLAYING));
	            	}
	            	else if (state == PlaybackState.Paused)
	            	{
	            		stopBlinking();
	            		setStatusText(CacheState.PAUSED);
	            	}
	            	else if (state == PlaybackState.Stopped)
	            	{
	            		resetProgressUi();
	            		startBlinking();
	            		setStatusText(resolveCacheStatus(getCurrentUrl(), CacheState.STOPPED));
	            	}
	            	else if (state == PlaybackState.Preparing)
	            	{
	            		startBlinking();
			    		if (playlist != null)
			    		{
			    			AudioItem item = playlist.getItem(currentTrackIndex);
			    			if (item != null && item.isRemote())
			    			{
			    		    	if (cacheService == null || !cacheService.isCached(item.uri))
			    		    	{
			    		    		setStatusMessage(getString(R.string.buffering));
			    		    	}
			    			}
			    		}
	            	}
		        }
		        
				String actionName = getActivityTitleForAnalytics();
				String categoryName = "Podcast (" + AnalyticsIds.getName(this, podcastId) + ")";
			}
		}
	}

	private void pausePlayback()
	{
		// Acts only when the service is on the shown track. It marks the URL PAUSED in the cache
		// before sending the PAUSE intent.
		if (audioService != null && playlist != null)
		{
			boolean playlistSame = (playlist.isSameAs(audioService.getPlaylist()));
			if (playlistSame && audioService.currentTrackIndex == currentTrackIndex)
			{
				if (cacheService != null)
				{
					cacheService.putType(getCurrentUrl(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);			
			}
		}
	}

	private void playCurrentTrack(PlayerType playMode)
	{
		// Does nothing for a missing playlist or an invalid index. Handing the playlist to the
		// service first lets a play request work even after the service dropped its list.
		if (playlist != null && playlist.isValidIndex(currentTrackIndex))
		{
	    	// Update audio service.
	        if (audioService != null)
	        {
				// Do this in case service is restored following a stop of the service, instead
				// of a pause.
	        	audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
	        }

        	AudioItem item = playlist.getItem(currentTrackIndex);
        	if (item == null)
        	{
        		return;
        	}
    	
    		// Local and asset items go straight to the audio service. Stream-only items are
    		// ignored. Cacheable items play from the cache, stream in STREAM mode, or are
    		// downloaded first.
    		if (item.isLocal() || item.isAsset())
    		{
				Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", currentTrackIndex);
				intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
				// The bar position in milliseconds becomes SEEK_TO and is also saved for the URL,
				// so play resumes where the bar shows.
				int seekTo = getSeekPosition();
				intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
	            if (cacheService != null)
	            {
	            	cacheService.putInt(item.uri, seekTo);
	            }
				setStatusText(CacheState.PLAYING);
				startAndBindService(intent);
    		}
			else if (item.type.isLiveStream())
			{
            	// Ignore.
			}
    		else if (item.isRemote())
    		{
				// Without the cache service, remote items cannot be played from here and a toast
				// is shown instead.
				if (cacheService != null) 
				{
			   		boolean fileCached = cacheService.isCached(item.uri);
			   	
			   		// The status reads STREAMING only if the service is already streaming this
			   		// same file; otherwise PLAYING.
			   		if (fileCached)
					{
						Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", currentTrackIndex);
						intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
			            cacheService.putInt(item.uri, seekTo);
			            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
			            {
				   			setStatusText(CacheState.STREAMING);
			            }
			            else
			            {
			            	setStatusText(CacheState.PLAYING);
			            }
						startAndBindService(intent);
					}
					else if (playMode == PlayerType.STREAM)
					{
						// In STREAM mode an uncached file is played directly. The status shows
						// PLAYING only if the service already plays this file from cache.
						Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", currentTrackIndex);
						intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
			            cacheService.putInt(item.uri, seekTo);
			            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
			            {
				   			setStatusText(CacheState.PLAYING);
			            }
			            else
			            {
				   			setStatusText(CacheState.STREAMING);
			            }
						startAndBindService(intent);
					}
			   		else if (isStreamable(item.uri))
			   		{
			   			// Otherwise a streamable file is downloaded with autoplay set, and
			   			// playback starts when the DOWNLOADED broadcast arrives with AUTOPLAY. A
			   			// file already queued or downloading is not streamable, so nothing
			   			// happens.
			   			String fileToStream = item.uri;
						if (fileToStream != null && fileToStream.length() > 0)
						{
							// See if external storage is available...
							boolean storageAvailable = NetworkPolicy.isExternalStorageAvailable();
							// The seek position is saved before the download so the autoplay path
							// later resumes from it.
							if (storageAvailable)
							{
						        cacheService.putInt(item.uri, getSeekPosition());
								if (!cacheService.startDownload(fileToStream, false, true))
						   		{
						   			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						   		}
							}
							else
							{
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
			   		}
				}
				else 
				{
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
    		}
        }
	}

	private void refreshPlaybackUi()
	{
        // If there's an audio service and it has episode selected that's the one
	   	// we're playing, display track info in UI.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Does nothing more without the bar or the service. When the service is prepared on the
        // shown track, position and duration come from the service; otherwise the cached saved
        // position is shown.
        if (seekBar != null && audioService != null)
        {
            boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
   	        boolean sameTrack = (samePlaylist && audioService.currentTrackIndex == currentTrackIndex);
           	if (audioService.isPrepared() && sameTrack)
            {
   	           	seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
               	if (position > 0)
               	{
                    seekBar.setProgress(position);
		        	setCurrentTimeText(TimeFormatter.formatMillis(position));
               	}
               	else
               	{
                   	seekBar.setProgress(0);
		        	setCurrentTimeText("0:00");
               	}
               	int duration = audioService.getDuration();
               	if (duration > 0)
               	{
                   	setTotalTimeText(TimeFormatter.formatMillis(duration));
               	}
               	else
               	{
                   	setTotalTimeText("0:00");
               	}
               	if (audioService.isPlaying())
               	{
                   	// Starts the one-second polling loop while playing.
                   	seekBar.postDelayed(progressRunnable, 1000);
               	}
            }
            else
            {
            	// Display the saved position, if any.
            	AudioItem item = null;
            	if (playlist != null)
            	{
            		item = playlist.getItem(currentTrackIndex);
            	}
            	if (cacheService != null && item != null)
            	{
            		// The value stored under the item's URL is the saved position in milliseconds,
            		// read here into duration.
            		int duration = cacheService.getInt(item.uri);
            		if (duration > 0)
            		{
                        seekBar.setProgress(duration);
    		        	setCurrentTimeText(TimeFormatter.formatMillis(duration));
            		}
            		else
            		{
                        seekBar.setProgress(0);
    		        	setCurrentTimeText("0:00");
            		}
            	}
            	else
            	{
                    seekBar.setProgress(0);
            	}
            }
               
            // Replaces any earlier listener. A user drag seeks the service only on the same track,
            // but always stores the new position for the shown URL, so dragging while another
            // track plays sets where this one will start.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
        		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        		{
            		if (fromUser && audioService != null)
            		{
                        boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        	   	        boolean sameTrack = (samePlaylist && audioService.currentTrackIndex == currentTrackIndex);
                        if (sameTrack)
        				{
            				audioService.seekTo(progress);
        				}
                   		setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (cacheService != null)
						{
							cacheService.putInt(Podcast28566_Episode.this.getCurrentUrl(), progress);
						}
            		}
            	}
            
        		public void onStartTrackingTouch(SeekBar seekBar)
        		{
        		}
            
        		public void onStopTrackingTouch(SeekBar seekBar)
        		{
        		}
            });
            
           	// Shows pause only while the service plays the shown track.
           	updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
        }
	}

	private void resetProgressUi()
	{
		// Uses the cached field if set, then falls back to a lookup; the time text is reset even
		// without a bar.
		if (seekBar == null)
		{
           	seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
            seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Updates the seek bar and time with the service's position while the current track plays.
	private Runnable progressRunnable = new Runnable() 
	{
		@Override
		public void run() 
	    {
			// Stops when the bar or the service is gone. Positions are shown only for the shown
			// track, and the loop reposts itself only while playing, so a pause ends it until
			// refreshPlaybackUi restarts it.
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
					boolean sameTrack = (samePlaylist && audioService.currentTrackIndex == currentTrackIndex);
					if (sameTrack)
					{
						int position = audioService.getPosition();
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					
					// Poll again in one second while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
	    }
	};

	private void updateCacheStatus(String url)
	{
		// Without the cache service the status text is left as it was.
		if (cacheService != null)
		{
			setStatusText(cacheService.getType(url));
		}
	}

	private void restoreProgress(String url)
	{
		// A saved position of 0 or less, or an unbound cache, leaves the bar and time text
		// unchanged.
		if (cacheService != null)
		{
	 		int position = cacheService.getInt(url);
	 		if (position > 0)
	 		{
				SeekBar seekBar = getSeekBar();
	 		   	if (seekBar != null)
		        {
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.formatMillis(position));
		        }
	 		}
		}
	}

	private void setCurrentTimeText(String text)
	{
		// Lazy lookup; the field is reused by stopBlinking and startBlinking.
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	private void setStatusText(CacheState status)
	{
		// Also cached in statusText, which onStop clears.
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY show an empty status; every other state shows its label from
			// getLabel.
			if (status == CacheState.STOPPED || status == CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message)
	{
		// Free text such as "buffering", a download progress line or an error message; the next
		// setStatusText replaces it.
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	private void stopBlinking()
	{
		// Leaves the label visible whatever phase the blinker stopped in.
		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}
		if (currentTimeText != null)
		{
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		// Starts only if currentTimeText was already looked up, so nothing blinks before
		// setCurrentTimeText has run once.
		if (progressBlinker != null && currentTimeText != null)
		{
			progressBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private int getSeekPosition()
	{
		// The bar progress in milliseconds, or 0 when no bar is found.
		int seekTo = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null)
		{
			seekTo = seekBar.getProgress();
		}
		
		return seekTo;
	}

	private void updateDownloadMenuItems()
	{
		// Changes only items whose visibility differs and invalidates the menu once if any
		// changed, avoiding redraws on every progress broadcast.
		boolean somethingChanged = false;

		if (cacheService != null && playlist != null)
		{
			boolean downloadVisible = false;
			boolean cancelVisible = false;
			boolean deleteVisible = false;
			
			String url = getCurrentUrl();

			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean isLocalOnlyImport = (item == null || !item.isRemote());
			boolean cached = cacheService.isCached(url);
			boolean downloadOption = !isLocalOnlyImport && !cached;
			if (downloadItem != null)
			{
				downloadVisible = (downloadOption && isStreamable(url));
				if (downloadItem.isVisible() != downloadVisible)
				{
					downloadItem.setVisible(downloadVisible);
					somethingChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				// Cancel shows only for DOWNLOADING here, unlike onPrepareOptionsMenu, which also
				// shows it for QUEUED.
				cancelVisible = (downloadOption && cacheService.getType(url) == CacheState.DOWNLOADING);
				if (cancelDownloadItem.isVisible() != cancelVisible)
				{
					cancelDownloadItem.setVisible(cancelVisible);
					somethingChanged = true;
				}
			}
			if (deleteItem != null)
			{
				deleteVisible = (!isLocalOnlyImport && cached);
				if (deleteItem.isVisible() != deleteVisible)
				{
					deleteItem.setVisible(deleteVisible);
					somethingChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					somethingChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					somethingChanged = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					somethingChanged = true;
				}
			}
		}
	    
		if (somethingChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void updateGotoMenuItem()
	{
		// Visible only when the service holds this playlist and its current index differs from the
		// shown one. The menu is invalidated only when the visibility actually changes.
		if (gotoCurrentTrackItem != null)
		{
			boolean playlistVisible = gotoCurrentTrackItem.isVisible();
			boolean visible = false;
        	if (audioService != null && currentTrackIndex != -1)
        	{
        		if (isPlaylistActive())
        		{
					// Only display goto current track option if we need to.
	        		int currentIndex = (playlist != null ? playlist.getCurrentIndex() : -1);
	        		visible = (currentIndex != currentTrackIndex);
        		}
        	}
        	if (playlistVisible != visible)
        	{
        		gotoCurrentTrackItem.setVisible(visible);
        		
				supportInvalidateOptionsMenu();
        	}
		}
	}

	private String getCurrentUrl()
	{
		// Returns "" when there is no playlist or no item at the shown index; the receivers'
		// non-empty checks keep that value from matching.
		String currentUrl = "";

		if (playlist != null)
		{
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null)
			{
				currentUrl = item.uri;
			}
		}

		return currentUrl;
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
    	// Exactly one of play and pause is visible. A tap on the surrounding layout goes to the
    	// handler matching the visible button.
    	if (playButton == null)
    	{
        	playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (pauseButton == null)
    	{
        	pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
		
       	if (buttonsLayout == null)
    	{
           	buttonsLayout = findViewById(R.id.buttons);
    	}

       	if (buttonsLayout != null)
       	{
			View.OnClickListener listener;
			if (isPlaying)
			{
				listener = pauseClickListener;
			}
			else
			{
				listener = playClickListener;
			}			
			buttonsLayout.setOnClickListener(listener);
       	}
		
 		int visibility;
        if (playButton != null)
        {
            visibility = isPlaying ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        
        if (pauseButton != null)
        {
            visibility = isPlaying ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
	}

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0)
		{
			// Uses the preferred mode, while the context menu's stream entry forces STREAM.
			playCurrentTrack(playerType);
			
			String actionName = getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View arg0)
		{
			pausePlayback();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// STATE_CHANGED updates the UI only when the mode is 2, the shown index is the
			// playlist's current index, and the broadcast item matches that item. Otherwise the UI
			// is reset to not playing.
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
				int mode = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");
            	if (mode == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrackIndex && currentItem.matches(playlist.getCurrentItem()))
            	{
            		// The state string is parsed with PlaybackState.valueOf, so it must be an enum
            		// constant name.
            		updatePlayPauseButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
            		
                	if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                	{
            			refreshPlaybackUi();
	            		startBlinking();
	            		setStatusText(resolveCacheStatus(getCurrentUrl(), CacheState.PLAYING));
                	}
                	else if (PlaybackState.valueOf(state) == PlaybackState.Paused)
                	{
	            		stopBlinking();
	            		setStatusText(CacheState.PAUSED);
                	}
                	else if (PlaybackState.valueOf(state) == PlaybackState.Stopped)
                	{
            			resetProgressUi();
	            		startBlinking();

	            		setStatusText(resolveCacheStatus(getCurrentUrl(), CacheState.STOPPED));
                	}
                	else if (PlaybackState.valueOf(state) == PlaybackState.Preparing)
                	{
	            		startBlinking();
			    		if (playlist != null)
			    		{
			    			AudioItem item = playlist.getItem(currentTrackIndex);
			    			if (item != null && item.isRemote())
			    			{
			    		    	if (cacheService == null || !cacheService.isCached(item.uri))
			    		    	{
			    		    		setStatusMessage(getString(R.string.buffering));
			    		    	}
			    			}
			    		}
                	}
                	
                	// Only a Playing state changes which track the service is on, so the goto item
                	// is rechecked then.
                	if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                	{
                		updateGotoMenuItem();
                	}
				}
            	else
            	{
            		// UI is displaying something else.
					resetProgressUi();
					updatePlayPauseButtons(false);
            		startBlinking();
            	}
			}
			else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action))
			{
				// Matched by file URL rather than index. The position is also stored so it comes
				// back when this track is shown later.
				String filename = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if (isCurrentFile(filename))
				{
					int position = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if (cacheService != null)
					{
						cacheService.putInt(filename, position);
					}
				}
			}
			else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to its new track. A missing extra gives -1, which loadTrack
				// ignores when getItem returns null for it.
				int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", -1);
				if (trackIndex != currentTrackIndex)
				{
					loadTrack(trackIndex);
				}
            }
			else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action))
			{
				// Error broadcasts are shown only while the audio service is bound.
				if (audioService != null)
				{
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED is filtered by the cache file name. The other actions are filtered by URL
			// equal to getCurrentUrl; ERROR and STATUS_CHANGE read the FILE extra, the rest read
			// FROM_URI.
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFilename = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
				if (cacheFilename != null && cacheFilename.equals("Podcast28566_cache.dat"))
				{
					// Cache loaded, so update menu.
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A fresh download and an already cached file are handled alike: the progress bar
				// is hidden and the menu is updated.
				String toUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (toUri != null && toUri.length() > 0 && toUri.equals(getCurrentUrl()))
				{
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
				        downloadProgress.setVisibility(View.GONE);
					}
					
					updateDownloadMenuItems();

					// Start playback if requested.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
					if (autoplay)
					{
			            Intent intent1 = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheState.PLAYING);
						if (toUri != null && cacheService != null && playlist != null)
						{
							// destPos stays -1 unless the audio service is on this track. In that case
							// only the state is stored and the saved position is kept. With the
							// service on it, a position such as 42000 is stored along with the
							// state.
							int destPos = -1;
							if (isCurrentTrackActive())
							{
								destPos = audioService.getPosition();
							}
							if (destPos != -1)
							{
								cacheService.putItem(toUri, destPos, CacheState.PLAYING);
							}
							else
							{
								cacheService.putType(toUri, CacheState.PLAYING);
							}
						}
						// Unlike playCurrentTrack, this PLAY intent carries no SEEK_TO extra.
						intent1.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", currentTrackIndex);
						intent1.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
						startAndBindService(intent1);
					}
					else
					{
						// Without autoplay the URL is marked DOWNLOADED; a position from the audio
						// service is stored with it when the service is bound.
						setStatusText(CacheState.DOWNLOADED);
						if (toUri != null && cacheService != null && playlist != null)
						{
							int destPos = -1;
							if (audioService != null)
							{
								destPos = audioService.getPosition();
							}
							if (destPos != -1)
							{
								cacheService.putItem(toUri, destPos, CacheState.DOWNLOADED);
							}
							else
							{
								cacheService.putType(toUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					// The "deleted" message stays for 4500 ms. Then the status is rebuilt from the
					// service state or the cache, and the menu is updated.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
					        public void run()
					        {
					    		if (audioService != null)
				    			{
					    			if (audioService.isPlaying())
					    			{
								   		setStatusText(CacheState.PLAYING);
					    			}
					    			else if (audioService.isPaused())
					    			{
								   		setStatusText(CacheState.PAUSED);
					    			}
					    			else
					    			{
									   	if (cacheService != null)
									   	{
									   			setStatusText(cacheService.getType(getCurrentUrl()));
									   	}
					    			}
				    			}
					    		else if (cacheService != null)
					    		{
						   			setStatusText(cacheService.getType(getCurrentUrl()));
					    		}
							   	updateDownloadMenuItems();
					    	}
						}, 4500L);
					}
					
					// Shown right away, independently of the delayed status refresh above.
					Toast.makeText(Podcast28566_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					// Also hides the cancel item through the menu update.
					setStatusText(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
					// A non-empty message from the service is shown in the error_message format;
					// otherwise the generic ERROR label.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String toUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if (toUri != null && toUri.length() > 0 && toUri.equals(getCurrentUrl()))
				{
					String status = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATUS");
					if (status != null)
					{
						// The status string must be a CacheState constant name for valueOf to
						// succeed.
						CacheState state = CacheState.valueOf(status);
						setStatusText(state);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// These broadcasts drive the download progress display for the shown URL only, each
			// matched through FROM_URI.
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					long nBytesRead = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES", 0);
					long nTotalBytes = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.TOTAL_BYTES", 0);
					// With a known total, a "x of y" message and the progress bar are shown; with
					// a total of 0 only the bytes read are shown and the bar is left as it is.
					if (nTotalBytes > 0)
					{
						String formattedText = TimeFormatter.formatByteProgress(context, nBytesRead, nTotalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(formattedText);
						
						// Both counts go through the same conversion so the int progress and max
						// stay in proportion for the ProgressBar.
						int downloadProgressInt = TimeFormatter.toProgressValue(nBytesRead);
						int downloadMaxInt = TimeFormatter.toProgressValue(nTotalBytes);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(downloadMaxInt);
							downloadProgress.setProgress(downloadProgressInt);
							// The bar hides itself once progress reaches max.
							int progressVisibility = (downloadProgressInt < downloadMaxInt ? View.VISIBLE : View.GONE);
							downloadProgress.setVisibility(progressVisibility);
						}
					}
					else
					{
						String formattedText = TimeFormatter.formatByteSize(context, nBytesRead, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(formattedText);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					// Clears the status and hides the progress bar, like the cache service's
					// CANCELLED handler.
					setStatusText(CacheState.CANCELLED);

					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()))
				{
					// Same message choice as the cache error; the progress bar is hidden as well.
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheState.ERROR);
					}
					
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
		}
	}
}
