/*
 * Shows one podcast episode from the current playlist: its title, relative date, description and
 * artist, plus controls to play, pause, stop, rewind, seek, stream, download, cancel or delete it.
 * onStart binds an audio playback service and an audio cache service and registers three broadcast
 * receivers; onStop saves the cache file Podcast28565_cache.dat, unbinds both services and
 * unregisters the receivers, so service references are checked for null before use. The shown
 * episode is the pair playlist and trackIndex, and getCurrentUri turns that pair into the URI that
 * most broadcasts are matched against. Menus, click listeners and receivers lead into showEpisode
 * and playEpisode and into small helpers that keep the status line, buttons, seek bar and menu
 * items in step with service state.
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

/**
 * Activity built on MivorioActivity; the fields at the end hold the bound service references,
 * cached views and menu items that the inner receivers, listeners and helpers read and update.
 */
public class Podcast28565_Episode extends MivorioActivity
{
	/**
	 * Reacts to cache-service broadcasts registered in onStart. Each branch acts only when the
	 * broadcast names this screen's episode: by cache file name for LOADED, by the FROM_URI extra
	 * for most actions, and by the FILE extra for ERROR and STATUS_CHANGE.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Actions are compared with the constant first, so a null action simply matches no
			// branch.
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
				// LOADED concerns a whole cache file, so it is matched against the file name that
				// cacheServiceConnection selects, not against an episode URI.
				if (fileName != null && fileName.equals("Podcast28565_cache.dat"))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				// The length check stops an empty URI from matching getCurrentUri, which returns
				// an empty string when no episode is shown.
				if (uri != null && uri.length() > 0 &&  uri.equals(getCurrentUri()))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) || "com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&  uri.equals(getCurrentUri()))
				{
					// A finished or already cached download no longer needs the horizontal bar, so
					// it is hidden before the menu items are refreshed.
					hideHorizontalDownloadProgress();
					updateDownloadMenuItems();
					// The fallback intent of context item 11 sets AUTOPLAY true; item 12 and the
					// Download option set it false, which leads to the DOWNLOADED branch below.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
					if (autoPlay)
					{
						// start playback now
						Intent autoIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						// Status shows PLAYING at once, before the service has confirmed playback
						// through its own STATE_CHANGED broadcast.
						setStatusText(CacheItem.CacheState.PLAYING);
						if (uri != null && audioCacheService != null && playlist != null)
						{
							int position;
							// Without an audio service on this episode there is no position. The
							// value -1 then selects putType, which records only the state, instead
							// of putItem, which records state and position.
							if (isCurrentEpisodePlaying())
							{
								position = audioService.getPosition();
							}
							else
							{
								position = -1;
							}
							if (position != -1)
							{
								audioCacheService.putItem(uri, position, CacheItem.CacheState.PLAYING);
							}
							else
							{
								audioCacheService.putType(uri, CacheItem.CacheState.PLAYING);
							}
						}
						// TRACK_INDEX names the playlist entry to play; player type 2 is the value
						// AudioServiceReceiver later requires before it applies state changes to
						// this screen.
						autoIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
						autoIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
						launchAudioService(autoIntent);
					}
					else
					{
						// Without autoplay the episode is only marked DOWNLOADED, and the play
						// controls are left as they are.
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						if (uri != null && audioCacheService != null && playlist != null)
						{
							int position;
							// Here any bound audio service supplies the position, whichever
							// episode it is on; without a service the -1 falls back to putType,
							// which records only the state.
							if (audioService != null)
							{
								position = audioService.getPosition();
							}
							else
							{
								position = -1;
							}
							if (position != -1)
							{
								audioCacheService.putItem(uri, position, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.putType(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// The deleted message is shown first and replaced about 4.5 seconds later by
					// the state the posted runnable recomputes.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						// The runnable reads state at run time: playing or paused from the audio
						// service wins, and the stored cache state is used otherwise.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null)
									{
										setStatusText(audioCacheService.getType(getCurrentUri()));
									}
								}
								else if (audioCacheService != null)
								{
									setStatusText(audioCacheService.getType(getCurrentUri()));
								}
								// Also runs when both services are gone by then;
								// updateDownloadMenuItems then hides all three download-related
								// items.
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					// The toast is shown whether or not the delayed refresh could be posted.
					Toast.makeText(Podcast28565_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// A cancel reported by the cache shows CANCELLED; the FileDownloader's own
					// CANCELLED broadcast also hides the progress bar.
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action))
			{
				// Cache ERROR and STATUS_CHANGE carry the episode in the FILE extra instead of
				// FROM_URI.
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
					// A non-empty message is shown through the error_message format string; a null
					// or empty one falls back to the generic ERROR label.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String code = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATUS");
					if (code != null)
					{
						// valueOf throws IllegalArgumentException when the code does not name a
						// CacheState constant.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(code);
						setStatusText(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles playback broadcasts from the audio service: state changes, position ticks, track
	 * changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action))
			{
				// STATE carries the name of an AudioService.PlaybackState constant, parsed with
				// valueOf below.
				String state = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
				AudioItem playingItem = intent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");
				// The update applies only when the service uses player type 2, the playlist's
				// current index equals this screen's trackIndex and the broadcast item matches
				// that current entry; any other state change resets this screen to its idle look.
				if (playerType == 2 && playlist != null && playingItem != null && playlist.getCurrentIndex() == trackIndex && playingItem.matches(playlist.getCurrentItem()))
				{
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					// Only the Playing state shows the pause button; paused, stopped and preparing
					// all show play.
					updateControls(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateProgressUi();
						blinkStop();
						// resolveCacheState keeps a stored cache state such as STREAMING or
						// DOWNLOADED and falls back to PLAYING only when the cache reports NONE or
						// is unbound.
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
						setStatusText(cacheState);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						// Paused makes the elapsed time blink through blinkTimer until a playing,
						// stopped or preparing state calls blinkStop.
						blinkStart();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						// Stopped puts the bar and elapsed time back to 0:00; the stored resume
						// point in the cache is not touched here.
						resetSeekBar();
						blinkStop();
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
						setStatusText(cacheState);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						blinkStop();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null)
							{
								// Buffering is shown only for a remote episode that is not in the
								// cache, or when the cache service is unbound.
								if (currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Playing also refreshes the go-to-current-track menu item, since the
					// service's current track may now differ from the shown one.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoMenuItem();
					}
				}
				else
				{
					// A broadcast about another player, playlist entry or item clears the seek
					// bar, shows play and stops blinking.
					resetSeekBar();
					updateControls(false);
					blinkStop();
				}
			}
			else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action))
			{
				String currentFile = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");

				// Position ticks are matched by URI; the position is shown and also stored as the
				// episode's resume point, which restoreSavedProgress and updateProgressUi read
				// back.
				if (isCurrentEpisode(currentFile))
				{
					// Positions are in milliseconds, matching the max that updateProgressUi takes
					// from audioService.getDuration.
					int position = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null)
					{
						audioCacheService.putInt(currentFile, position);
					}
				}
			}
			else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action))
			{
				// A new index reloads the screen for that entry; the same index is ignored so the
				// view is not rebuilt.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex)
				{
					showEpisode(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action))
			{
				// The generic ERROR label is shown whenever an audio service is bound, without
				// checking which episode the error concerns.
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Tracks raw download progress for the current episode from the FileDownloader broadcasts and
	 * drives the horizontal progress bar and status text.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.TOTAL_BYTES", 0);
					// With a known total the text shows progress of total and the bar is updated;
					// a total of 0 or less shows only the bytes received so far.
					if (totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts pass through the same TimeFormatter.toProgressValue
						// conversion before reaching the int-based ProgressBar, so progress and
						// max stay on one scale.
						int realProgress = TimeFormatter.toProgressValue(progressBytes);
						int realTotal = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(realTotal);
							downloadProgress.setProgress(realProgress);
							// The bar hides itself once progress reaches the total: 40 of 100
							// stays VISIBLE, 100 of 100 becomes GONE.
							downloadProgress.setVisibility(realProgress < realTotal ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(TimeFormatter.formatByteSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					// Menus are refreshed on each progress tick; updateDownloadMenuItems only
					// invalidates the menu when a visibility actually changes.
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					setStatusText(CacheItem.CacheState.CANCELLED);
					// A cancelled transfer leaves no bar behind, and the download item can
					// reappear if canStartDownload now allows it.
					hideHorizontalDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String error = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else
					{
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideHorizontalDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Set on the pause button, and on the buttons container while playing (see updateControls).
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Plays with playerType, the default mode that onStart reads from PodcastPreferences.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			playEpisode(playerType);
			getActivityTitleForAnalytics();
		}
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28565_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Reads the class names from the activity_000_classes string-array resource.
	 */
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Delegates to the static ParentChecker shared by all instances, passing this activity and the
	 * key material.
	 */
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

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
	 * Handles ids 11 to 19 added in onCreateContextMenu; the download, cancel, stop, rewind and
	 * delete cases repeat the options-menu handlers. When the cache service is unbound, download
	 * and delete fall back to a start command to AudioCacheService, while cancel then does
	 * nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = false;
		switch(itemId)
		{
			case 15: // play
				playEpisode(playerType);
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Download and play: the direct call passes true as its third argument, and the
			// fallback intent sets AUTOPLAY true, which the cache receiver turns into playback on
			// completion.
			case 11: // download and play
				{
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(getCurrentUri(), false, true);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
						intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
						this.startService(intent);
					}
					getActivityTitleForAnalytics();
					handled = true;
					break;
				}
			case 12: // download
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentUri(), false, false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				handled = true;
				break;
			case 13: // cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				handled = true;
				break;
			// Stream ignores the preference and forces PlayerType.STREAM, so an uncached remote
			// episode plays over the network instead of being downloaded first.
			case 14: // stream
				playEpisode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 16: // pause
				// Pause is sent only when the service is on this playlist and on the shown track.
				if (isCurrentEpisodePlaying())
				{
					pausePlayback();
				}
				handled = true;
				break;
			case 17: // stop
				// Stop is sent only if the service holds this playlist, whichever track it is on.
				if (isPlaylistActive())
				{
					startService(new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				handled = true;
				break;
			// Rewind seeks the service to 0 and stores 0 for the playlist's current item, which
			// may differ from the episode shown; the seek bar is reset only when the shown episode
			// is the one in the service.
			case 18: // rewind
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.putInt(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentEpisodePlaying())
					{
						seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				handled = true;
				break;
			case 19: // delete
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
					this.startService(intent);
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Wires the play and pause buttons and the buttons container to click listeners and the
	 * context menu, then picks the episode: a saved Track index first, otherwise TRACK_INDEX from
	 * the launching intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast28565_activity_title);
		if (playButton == null)
		{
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
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		// The analytics id is looked up once; -1 means it has not been resolved yet.
		if (analyticsId == -1)
		{
			analyticsId = AnalyticsIds.getId(this, "com.mivorio.dev245803.app709825.Podcast28565");
		}
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			// Showing needs a playlist; if none is set yet, onStart loads one and shows this
			// restored trackIndex.
			if (playlist != null && trackIndex != -1)
			{
				showEpisode(trackIndex);
			}
		}
		// Reached only with a playlist already set and no restored index; the playlist is
		// refreshed from Podcast28565_PlaylistManager before the intent's TRACK_INDEX is shown.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int showIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28565_PlaylistManager.getCurrentPlaylist();
				showEpisode(showIndex);
			}
		}
		AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes setToolbarColor take the color from the toolbar theme attribute.
		setToolbarColor(-1);
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views from current cache and
	 * playback state; beyond the header, nothing is added unless both the cache service and a
	 * playlist are available.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				// Remote, uncached episodes get download, cancel and stream choices; all others,
				// including local, asset and cached ones, get play instead.
				if (currentItem != null && currentItem.isRemote() && (!audioCacheService.isCached(getCurrentUri())))
				{
					// Download entries also need the static downloadsAllowed flag, initialised
					// false, and a cache state that canStartDownload accepts.
					if (downloadsAllowed && canStartDownload(getCurrentUri()))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					// Cancel is offered for both QUEUED and DOWNLOADING states.
					if (isQueuedOrDownloading(getCurrentUri()))
					{
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getType(getCurrentUri()) : CacheItem.CacheState.NONE;
					// Stream is offered only when the cache does not report the episode as
					// streaming, downloading, downloaded, playing or paused.
					boolean canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED;
					if (canStream)
					{
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isCurrentEpisodePlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					// Stop appears for the shown episode while it is playing or paused in the
					// service.
					if (isCurrentEpisodePlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					if (audioService != null)
					{
						// Play appears unless the service is actively playing this exact episode,
						// so a paused episode offers play again.
						if (!isCurrentEpisodePlaying() || !audioService.isPlaying())
						{
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentEpisodePlaying() && audioService.isPlaying())
						{
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentEpisodePlaying() && (audioService.isPlaying() || audioService.isPaused()))
						{
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else
					{
						if (!isCurrentEpisodePlaying() || !audioService.isPlaying())
						{
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind appears once the seek bar is past 0, whether from playback or from a
				// restored resume point.
				if (seekBar != null && seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete is offered for any cached episode, whichever branch above ran.
				if (audioCacheService.isCached(getCurrentUri()))
				{
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Keeps references to the go-to, download, cancel and delete items so the update helpers can
	 * toggle them without a menu argument; the share item is removed unless shareEnabled, which is
	 * initialised false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Runs when this activity instance receives a new intent: the stored intent is replaced so
	 * later getIntent calls see it, the playlist is refreshed if the manager has one, and a
	 * TRACK_INDEX other than -1 switches the episode.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist currentPlaylist = Podcast28565_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newIndex != -1)
			{
				showEpisode(newIndex);
			}
		}
	}

	/**
	 * Options-menu actions; share, go-to and preferences exist only here, while the download,
	 * cancel, stop, rewind and delete cases repeat the context-menu handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			case (R.id.preferences):
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case (R.id.share):
				// Share text is name (artist, album, date) followed by a space and the URI, with
				// only the parts present; e.g. title Ep1 with only album Show gives Ep1 (Show) and
				// then the URI.
				String title = "";
				String activityTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					String name = "";
					String artist = "";
					String album = "";
					String date = "";
					if (playlistItem != null)
					{
						name = playlistItem.title;
						artist = playlistItem.artist;
						album = playlistItem.album;
						date = playlistItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						// A date counts only if DateParser can parse it, so an unparseable date is
						// left out rather than shown raw.
						boolean hasDate = (date != null && date.length() > 0 && DateParser.parse(date) != null);
						if (hasArtist || hasAlbum || hasDate)
						{
							title = name + " (";
							if (hasArtist)
							{
								title += artist;
								if (hasAlbum)
								{
									title += ", " + album;
								}
								if (hasDate)
								{
									java.util.Date datePubDate = DateParser.parse(date);
									if (datePubDate != null)
									{
										// The date is formatted for the device locale with
										// abbreviated names, date only.
										title += ", " + DateUtils.formatDateTime(this, datePubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum)
							{
								title += album;
								if (hasDate)
								{
									java.util.Date datePubDate = DateParser.parse(date);
									if (datePubDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this, datePubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate)
							{
								java.util.Date datePubDate = DateParser.parse(date);
								if (datePubDate != null)
								{
									title += DateUtils.formatDateTime(this, datePubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						else
						{
							// With no artist, album or usable date the bare name is used, without
							// parentheses.
							title = name;
						}
						title += " ";
						title += "" + playlistItem.uri;
					}
				}
				else
				{
					// Without a playlist the window title is shared instead; with a playlist but
					// no item at trackIndex, title stays empty.
					title = activityTitle;
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				// The text is wrapped by the listening_to format string and offered to other apps
				// through ACTION_SEND as plain text.
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(share);
				handled = true;
				break;
			case (R.id.stop):
				if (isPlaylistActive())
				{
					startService(new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				handled = true;
				break;
			case (R.id.download):
				if (audioCacheService != null)
				{
					audioCacheService.startDownload(getCurrentUri(), false, false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				handled = true;
				break;
			case (R.id.cancel_download):
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				handled = true;
				break;
			// Jumps to the playlist's current index; -1 means nothing is current and a toast says
			// so.
			case (R.id.goto_current_track):
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showEpisode(currentIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case (R.id.rewind):
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.putInt(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentEpisodePlaying())
					{
						seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				handled = true;
				break;
			case (R.id.delete):
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
					this.startService(intent);
				}
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes visibility each time the menu is about to show. Go-to needs a playlist, a bound
	 * service on the same playlist and a current index other than -1 and this episode. Cancel here
	 * uses isQueuedOrDownloading, so QUEUED also shows it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoMenuItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoMenuItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoMenuItem.setVisible(false);
			}
		}
		// Download-related items stay hidden unless downloads are allowed, the cache service is
		// bound and a playlist is set.
		if (downloadsAllowed && audioCacheService != null && playlist != null)
		{
			boolean currentItemIsDownloadable = false;
			String uri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(uri))
			{
				currentItemIsDownloadable = true;
			}
			if (downloadMenuItem != null)
			{
				downloadMenuItem.setVisible(currentItemIsDownloadable && canStartDownload(uri));
			}
			if (cancelDownloadMenuItem != null)
			{
				cancelDownloadMenuItem.setVisible(currentItemIsDownloadable && isQueuedOrDownloading(uri));
			}
			if (deleteMenuItem != null)
			{
				// Delete depends only on the episode being remote and cached, not on the
				// downloadable flag above.
				deleteMenuItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isCached(uri));
			}
		}
		else
		{
			if (downloadMenuItem != null)
			{
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null)
			{
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null)
			{
				deleteMenuItem.setVisible(false);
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

	/** Called to retrieve per-instance state from an activity before being killed
	 so that the state can be restored in onCreate(Bundle) or
	 onRestoreInstanceState(Bundle) (the Bundle populated by this method
	 will be passed to both). */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Key Track is what onCreate reads back; -1 is saved when no episode has been shown.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist if missing and shows the episode, then reads the play mode, binds both
	 * services once and registers the three receivers once; onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		if (playlist == null)
		{
			playlist = Podcast28565_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast28565_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showEpisode(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int showIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (showIndex != -1)
					{
						showEpisode(showIndex);
					}
				}
			}
		}
		// Read on each start, so a changed preference applies when returning to this screen;
		// PlayClickListener and context item 15 use it.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// bind to service
		if (!serviceBound && !serviceBindRequested)
		{
			// The request flag is set before binding so a repeated onStart does not bind twice,
			// and so onStop unbinds even if onServiceConnected has not run yet.
			serviceBindRequested = true;
			// start the service with a start request
			Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type 2
			// travel with the bind intent.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when null; onStop unregisters and nulls them, so each start
		// registers one of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
			// An intent with no categories still matches this filter; the DEFAULT category
			// additionally lets broadcasts tagged with it through.
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				registerReceiver(fileDownloaderReceiver, downloaderFilter);
			}
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}
		// audioService is null here because onStop cleared it, so this call only looks up the seek
		// bar; onServiceConnected calls it again with the service bound.
		updateProgressUi();
	}

	/**
	 * Cache contents are saved before the cache service is unbound; if it is not bound, a
	 * SAVE_CACHE start command carries the file name instead.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (audioCacheService != null)
		{
			audioCacheService.saveCache("Podcast28565_cache.dat");
		}
		else
		{
			Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", "Podcast28565_cache.dat");
			this.startService(intent);
		}

		// unbind to service
		if (serviceBound || serviceBindRequested)
		{
			// Unbinds whenever a bind was requested, even before the connection callback, since
			// bindService already registered the connection.
			this.unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested)
		{
			this.unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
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

		if (audioCacheReceiver != null)
		{
			this.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cached views are dropped so the next lookups go through findViewById again.
		statusText = null;
		seekBar = null;
	}

	/**
	 * A bgcolor of -1 leaves the music bar and header backgrounds untouched; bodycolor is passed
	 * on, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgcolor, int bodycolor)
	{
		if (bgcolor != -1)
		{
			swatchColor = bgcolor;
			LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
			if (musicBar != null)
			{
				musicBar.setBackgroundColor(swatchColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(swatchColor);
			}
		}
		setToolbarColor(bodycolor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Skips ids already in the menu, so an entry added from two branches appears once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resourceId)
	{
		if (menu.findItem(itemId) == null)
		{
			menu.add(0, itemId, 0, resourceId);
		}
	}

	/**
	 * Starts the BlinkTimer built in the constructor, whose runnable toggles the elapsed-time
	 * view.
	 */
	private void blinkStart()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	// stops blinking and leaves the current time shown
	private void blinkStop()
	{
		// Both the timer and the elapsed-time view must exist; before setCurrentTime first finds
		// the view, nothing is stopped.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False while the cache service is unbound, and false for QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING; NONE, CANCELLED, ERROR or STREAMING allow a new download.
	 */
	private boolean canStartDownload(String uri)
	{
		boolean canDownload = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheState cacheState = audioCacheService.getType(uri);
			canDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
		}
		return canDownload;
	}

	/**
	 * Looks up the seek bar lazily and caches it; onStop clears the cache so a new lookup happens
	 * after restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Used as the key for cache lookups and for matching broadcasts to the shown episode.
	 */
	private String getCurrentUri()
	{
		// Returns "" when no playlist is loaded or no item is at trackIndex.
		String uri = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				uri = item.uri;
			}
		}
		return uri;
	}

	/**
	 * Returns the seek bar's progress, or 0 without a seek bar; playEpisode sends it as SEEK_TO
	 * and stores it as the resume point.
	 */
	private int getSeekPosition()
	{
		int pos = 0;
		if (getSeekBar() != null)
		{
			pos = seekBar.getProgress();
		}
		return pos;
	}

	/**
	 * Lazily finds the download bar and hides it; does nothing if the layout has no such view.
	 */
	private void hideHorizontalDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Same test the receivers inline: a non-null, non-empty URI equal to the shown episode's URI.
	 */
	private boolean isCurrentEpisode(String uriString)
	{
		return (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentUri()));
	}

	/**
	 * True when the bound service holds the same playlist and is positioned on trackIndex, whether
	 * or not audio is actually playing.
	 */
	private boolean isCurrentEpisodePlaying()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Same playlist test as isCurrentEpisodePlaying without the track check, so any track of this
	 * playlist counts.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		boolean queuedOrDownloading = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheState cacheState = audioCacheService.getType(uri);
			// Only these two states count; DOWNLOADED, CANCELLED and the rest give false.
			queuedOrDownloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
		}
		return queuedOrDownloading;
	}

	/**
	 * Sends the command with startService and, if not yet bound, binds with the same intent; when
	 * already bound it refreshes the progress UI at once, otherwise onServiceConnected does it.
	 */
	private void launchAudioService(Intent audioIntent)
	{
		startService(audioIntent);
		if (!serviceBound)
		{
			serviceBindRequested = true;
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateProgressUi();
		}
	}

	/**
	 * Records PAUSED in the cache before sending PAUSE, and does nothing unless the service is on
	 * this playlist and the shown track.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (samePlaylist && audioService.currentTrackIndex == trackIndex)
			{
				if (audioCacheService != null)
				{
					audioCacheService.putType(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev245803.app709825.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Order of choices: a local item or an asset plays directly. A downloadable item plays from
	 * the cache if cached. If not cached, it streams when the mode is STREAM and otherwise
	 * downloads with autoplay. An invalid index, or a missing item, does nothing.
	 */
	private void playEpisode(PlayerType playerType)
	{
		// Before choosing a path, a bound service is handed this playlist, player type 2 and cache
		// use, so the PLAY command resolves trackIndex against the same list.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isLocal() || item.isAsset())
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
					// The seek bar position, restored or dragged, becomes both SEEK_TO and the
					// stored resume point, so playback starts where the bar shows.
					int resumeFrom = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", resumeFrom);
					if (audioCacheService != null)
					{
						audioCacheService.putInt(item.uri, resumeFrom);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					launchAudioService(intent);
				}
				else if (item.isRemote())
				{
					if (audioCacheService != null)
					{
						if (audioCacheService.isCached(item.uri))
						{
							// start play
							Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
							int resumeFrom = getSeekPosition();
							intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", resumeFrom);
							audioCacheService.putInt(item.uri, resumeFrom);
							// STREAMING is shown if the service is already streaming this same
							// episode; otherwise the cached copy is reported as PLAYING.
							if (audioService != null && isCurrentEpisode(audioService.getCurrentItem().uri) && audioService.isStreaming())
							{
								setStatusText(CacheItem.CacheState.STREAMING);
							}
							else
							{
								setStatusText(CacheItem.CacheState.PLAYING);
							}
							launchAudioService(intent);
						}
						else
						{
							// Only STREAM mode streams an uncached episode; any other mode
							// downloads it first with autoplay.
							if (playerType == PlayerType.STREAM)
							{
								// stream play
								Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
								int resumeFrom = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", resumeFrom);
								audioCacheService.putInt(item.uri, resumeFrom);
								// PLAYING is shown if the service already plays this episode from
								// the cache; otherwise STREAMING.
								if (audioService != null && isCurrentEpisode(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
								{
									setStatusText(CacheItem.CacheState.PLAYING);
								}
								else
								{
									setStatusText(CacheItem.CacheState.STREAMING);
								}
								launchAudioService(intent);
							}
							else
							{
								// The seek position is stored before the download starts; if
								// canStartDownload is false nothing happens and no toast is shown.
								if (canStartDownload(item.uri))
								{
									// download play
									String fromUri = item.uri;
									if (fromUri != null && fromUri.length() > 0)
									{
										// Downloads need external storage; its absence, or a false
										// result from startDownload, each produce a toast.
										if (NetworkPolicy.isExternalStorageAvailable())
										{
											audioCacheService.putInt(item.uri, getSeekPosition());
											boolean success = audioCacheService.startDownload(fromUri, false, true);
											if (!success)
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
						}
					}
					else
					{
						// A remote episode is not played while the cache service is unbound, since
						// every remote path consults it.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows the stored cache state for uri; does nothing while the cache service is unbound.
	 */
	private void refreshCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getType(uri);
			setStatusText(state);
		}
	}

	/**
	 * Also resets the elapsed time text to 0:00 even if the seek bar is missing.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Prefers the cache's state for uri and uses currentState only when that is NONE or the cache
	 * is unbound; e.g. DOWNLOADED stays DOWNLOADED, while NONE with PLAYING yields PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState currentState)
	{
		CacheItem.CacheState cacheState;
		if (audioCacheService != null)
		{
			cacheState = audioCacheService.getType(uri);
		}
		else
		{
			cacheState = CacheItem.CacheState.NONE;
		}
		if (cacheState == CacheItem.CacheState.NONE)
		{
			cacheState = currentState;
		}
		return cacheState;
	}

	/**
	 * Moves the seek bar to the stored resume point; a stored value of 0 or less leaves the bar
	 * where it is.
	 */
	private void restoreSavedProgress(String uri)
	{
		if (audioCacheService != null)
		{
			int position = audioCacheService.getInt(uri);
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
		}
	}

	/**
	 * Lazily finds and caches the elapsed-time view, which blinkStop and the blink runnable then
	 * also use.
	 */
	private void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY clear the status line; any other state shows the label from getLabel, so
	 * status must not be null.
	 */
	private void setStatusText(CacheItem.CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				String label = status.getLabel(this);
				statusText.setText(label);
			}
		}
	}

	// -1 selects the color from the toolbar theme
	private void setToolbarColor(int tag)
	{
		// A theme attribute that resolves to 0 keeps the previous toolbarColor, which starts at
		// the field's initial value.
		if (tag == -1)
		{
			int colorAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (colorAttr != 0)
			{
				toolbarColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, colorAttr));
			}
		}
		else
		{
			toolbarColor = tag;
		}
		// The color is applied as a SRC_IN tint on the play and pause icons and as the text color
		// of five labels.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(toolbarColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(toolbarColor);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(toolbarColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(toolbarColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(toolbarColor);
		}
	}

	private void setTotalTime(String time)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	/**
	 * Makes trackIndex the shown episode only if the playlist has an item there, then fills in
	 * texts, cache status, saved progress, duration and menus, and syncs controls with the
	 * service. The parameter shadows the field, so this.trackIndex is the field.
	 */
	private void showEpisode(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				this.trackIndex = trackIndex;
				String artist = (item.artist != null) ? item.artist : "";
				String title = item.title;
				String date = item.date;
				String description = item.description;
				if (date != null && date.length() > 0)
				{
					java.util.Date pubDate = DateParser.parse(date);
					java.util.Date now = new java.util.Date();
					if (pubDate != null)
					{
						// A parseable date becomes a relative span such as minutes or days ago, at
						// minute granularity; an unparseable date stays as its raw text.
						date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
				}
				else
				{
					date = "";
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(title);
				}
				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				String trackInfo = null;
				if (this.trackIndex != -1 && playlist != null)
				{
					// Track text is one-based: index 0 in a playlist of 12 passes 1 and 12 to the
					// x_of_y format.
					trackInfo = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackTextView != null)
					{
						trackTextView.setText(trackInfo);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else if (trackTextView != null)
				{
					trackTextView.setVisibility(View.GONE);
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(date);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else if (dateTextView != null)
				{
					dateTextView.setVisibility(View.GONE);
				}
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					if (description != null)
					{
						descriptionText.setText(description);
					}
					else
					{
						// A missing description shows the no_description string instead of an
						// empty view.
						descriptionText.setText(this.getString(R.string.no_description));
					}
				}

				TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// The artist heading, divider and text are shown or hidden together; a null artist
				// was turned into an empty string above.
				if (artist.length() > 0)
				{
					if (artistLabel != null)
					{
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLabel != null)
					{
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// Cache status and saved progress come first; the playback branch below may
				// overwrite both, based on the service's state whichever track it is on.
				refreshCacheStatus(item.uri);
				restoreSavedProgress(item.uri);
				//  get this item's totalDuration and display it
				if (item.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
					{
						// Item duration is in seconds and the bar uses milliseconds, so 90 seconds
						// gives a max of 90000.
						seekBar.setMax(item.duration * 1000); // seconds to milliseconds
					}
				}
				updateGotoMenuItem();
				updateDownloadMenuItems();
				if (audioService != null)
				{
					updateControls(audioService.isPlaying());
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateProgressUi();
						blinkStop();
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
						setStatusText(cacheState);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						blinkStart();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						blinkStop();
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
						setStatusText(cacheState);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						blinkStop();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null)
							{
								if (currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				// The episode's analytics title is requested each time an episode is shown.
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AnalyticsIds.getName(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * Shows one of play or pause and points the buttons container's click at the matching action,
	 * so a tap anywhere on it toggles playback.
	 */
	private void updateControls(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			View.OnClickListener clickListener = playing ? pauseClickListener : playClickListener; 
			buttonsView.setOnClickListener(clickListener);
		}
			
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Changes only items whose visibility differs and calls supportInvalidateOptionsMenu once if
	 * anything changed.
	 */
	private void updateDownloadMenuItems()
	{
		boolean dirty = false;
		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean currentItemIsDownloadable = false;
			if (currentItem != null && currentItem.isRemote())
			{
				if (!audioCacheService.isCached(uri))
				{
					currentItemIsDownloadable = true;
				}
			}
			if (downloadMenuItem != null)
			{
				boolean originallyVisible = downloadMenuItem.isVisible();
				boolean visible = currentItemIsDownloadable && canStartDownload(uri);
				if (originallyVisible != visible)
				{
					downloadMenuItem.setVisible(visible);
					dirty = true;
				}
			}
			if (cancelDownloadMenuItem != null)
			{
				boolean originallyVisible = cancelDownloadMenuItem.isVisible();
				// Cancel is shown here only for DOWNLOADING, while onPrepareOptionsMenu also shows
				// it for QUEUED.
				boolean visible = currentItemIsDownloadable && audioCacheService != null && audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING;
				if (originallyVisible != visible)
				{
					cancelDownloadMenuItem.setVisible(visible);
					dirty = true;
				}
			}
			if (deleteMenuItem != null)
			{
				boolean originallyVisible = deleteMenuItem.isVisible();
				boolean visible = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(uri);
				if (originallyVisible != visible)
				{
					deleteMenuItem.setVisible(visible);
					dirty = true;
				}
			}
		}
		else
		{
			// Without the cache service or a playlist, any visible download, cancel or delete item
			// is hidden.
			if (downloadMenuItem != null && downloadMenuItem.isVisible())
			{
				downloadMenuItem.setVisible(false);
				dirty = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
			{
				cancelDownloadMenuItem.setVisible(false);
				dirty = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible())
			{
				deleteMenuItem.setVisible(false);
				dirty = true;
			}
		}
		if (dirty)
		{
			this.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Visible when the service holds this playlist, an episode is shown and the playlist's current
	 * index differs from it; the menu is invalidated only on a change.
	 */
	private void updateGotoMenuItem()
	{
		if (gotoMenuItem != null)
		{
			boolean originallyVisible = gotoMenuItem.isVisible();
			boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (originallyVisible != visible)
			{
				gotoMenuItem.setVisible(visible);
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Looks up the seek bar again on each call. With a prepared player on this track the bar takes
	 * the service's duration and position and starts the one-second progress loop if playing;
	 * otherwise it shows the cached resume point. It then installs a listener and syncs the
	 * buttons.
	 */
	private void updateProgressUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean playlistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean playingThisTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && playingThisTrack)
			{
				// This millisecond max from the service replaces the seconds-based max that
				// showEpisode derived from the item.
				seekBar.setMax(audioService.getDuration());
				// resume playback state
				int position = audioService.getPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(TimeFormatter.formatMillis(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
				if (audioService.isPlaying())
				{
					// Schedules the first tick on the seek bar's handler; progressRunnable reposts
					// itself while playing.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				AudioItem item = (playlist != null) ? playlist.getItem(this.trackIndex) : null;
				if (audioCacheService != null && item != null)
				{
					int resumePoint = audioCacheService.getInt(item.uri);
					if (resumePoint > 0)
					{
						seekBar.setProgress(resumePoint);
						setCurrentTime(TimeFormatter.formatMillis(resumePoint));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// Without the cache service or an item only the bar is reset; the elapsed time
					// text keeps its old value.
					seekBar.setProgress(0);
				}
			}
			// A user drag seeks the service only if it is on this track, but the time text and
			// stored resume point update in any case, so a start position can be chosen before
			// playback.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean playlistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						boolean playingThisTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
						if (playingThisTrack)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null)
						{
							audioCacheService.putInt(getCurrentUri(), progress);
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
			// The pause button shows only when the service is playing this exact track.
			updateControls(audioService.isPlaying() && playingThisTrack);
		}
	}

	/**
	 * Last background color other than -1 received in onToolbarSwatchReady.
	 */
	private int swatchColor;
	/**
	 * Tint and text color applied by setToolbarColor; kept as is when the theme attribute resolves
	 * to 0.
	 */
	private int toolbarColor = -536870913;
	int analyticsId = -1;
	/**
	 * Index into playlist of the shown episode, -1 until showEpisode finds an item; saved under
	 * the key Track.
	 */
	private int trackIndex = -1;
	/**
	 * The bound flags are set in the connection callbacks, the requested flags when bindService is
	 * called; onStop unbinds if either is set and clears both.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private boolean shareEnabled = false;
	/**
	 * Toggled on each blink tick to alternate the elapsed time between visible and invisible.
	 */
	private boolean blinkState;
	private ServiceConnection audioServiceConnection;
	private AudioService audioService;
	private ServiceConnection cacheServiceConnection;
	private AudioCacheService audioCacheService;
	private BlinkTimer blinkTimer;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private Playlist playlist;
	private MenuItem gotoMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private Runnable progressRunnable;
	/**
	 * Created with the constructing thread's looper; used for the delayed status refresh after a
	 * delete.
	 */
	private final Handler handler = new Handler();
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private ProgressBar downloadProgress;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Static and initialised false, so download entries stay hidden unless it is set to true.
	 */
	private static boolean downloadsAllowed = false;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Builds the two ServiceConnections, the blink timer and the progress runnable at
	 * construction, so onStart can bind and later code can post them without null checks.
	 */
	public Podcast28565_Episode()
	{
		audioServiceConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				ServiceBinder serviceBinder = (ServiceBinder) binder;
				// The binder carries the service through serviceRef; a null result leaves
				// serviceBound false.
				audioService = (AudioService) serviceBinder.serviceRef.get();
				if (audioService != null)
				{
					serviceBound = true;
					updateProgressUi();
					if (playlist != null) // playlist was passed to the activity
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null && servicePlaylist.size() != 0)
						{
							// Same playlist: the service's instance is adopted so indices and
							// playback state are read from its copy.
							if (playlist.isSameAs(servicePlaylist))
							{
								playlist = servicePlaylist;
							}
							else
							{
								if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing || servicePlaylist.playbackState == AudioService.PlaybackState.Playing || servicePlaylist.playbackState == AudioService.PlaybackState.Paused)
								{
									// playing something else: leave it alone
								}
								else
								{
									// prepare the player for this playlist
									audioService.setPlaylist(playlist);
									audioService.playerType = 2;
								}
							}
						}
						else
						{
							// no playlist in service: prepare the player for this playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
						// Menus are rebuilt because go-to visibility depends on the service's
						// playlist.
						Podcast28565_Episode.this.supportInvalidateOptionsMenu();
						// Blinking resumes if the service is paused on the episode shown here.
						if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								if (currentItem.matches(audioService.getCurrentItem()))
								{
									blinkStart();
								}
							}
						}
					}
					else // no playlist passed to activity
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
						{
							// Without a playlist, the service's one is adopted only if it belongs
							// to this screen class by className, and the screen jumps to its
							// current index.
							String screenClassName = Podcast28565_Episode.this.getClass().getName();
							if (screenClassName.equals(servicePlaylist.className) || screenClassName.contains(servicePlaylist.className))
							{
								playlist = servicePlaylist;
								showEpisode(playlist.getCurrentIndex());
							}
						}
					}
				}
			}

			// Called when the connection to the service is lost, not on unbindService; the request
			// flag stays set, so onStop still unbinds.
			public void onServiceDisconnected(ComponentName className)
			{
				serviceBound = false;
				audioService = null;
			}
		};

		cacheServiceConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				ServiceBinder serviceBinder = (ServiceBinder) binder;
				audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
				// cacheBound is set before the null check, while the audio connection sets
				// serviceBound only for a non-null service.
				cacheBound = true;
				if (audioCacheService != null)
				{
					// Selects this screen's cache file, the same name onStop saves and the LOADED
					// branch matches.
					audioCacheService.selectCache("Podcast28565_cache.dat");
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null)
						{
							refreshCacheStatus(currentItem.uri);
							if (audioService != null)
							{
								boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
								boolean playingThisTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
								if (!playingThisTrack)
								{
									restoreSavedProgress(currentItem.uri); // don't do it if already playing this track
								}
							}
							else
							{
								restoreSavedProgress(currentItem.uri);
							}
						}
						// Menu items are refreshed once the cache can answer isCached and getType.
						updateDownloadMenuItems();
					}
				}
			}

			public void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				audioCacheService = null;
			}
		};

		blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				// Each tick flips blinkState and hides or shows the elapsed time; blinkStop forces
				// it visible again.
				if (timeCurrentView != null)
				{
					if (blinkState)
					{
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else
					{
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkState = !blinkState;
				}
			}
		});

		progressRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The loop runs while playing or paused and updates the bar only for this episode;
				// it reposts only while playing, so a pause ends it after one more tick.
				if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					boolean playingThisTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
					if (playingThisTrack)
					{
						int progress = audioService.getPosition();
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.formatMillis(progress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		};
	}
}
