/*
 * Shows one podcast episode from the playlist held by Podcast28564_PlaylistManager and lets the
 * user play, pause, seek, download, cancel and delete its audio through the toolbar menu, a
 * context menu and the play/pause buttons. onStart loads the track and binds two services:
 * AudioService for playback and AudioCacheService for downloads and saved positions. It also
 * registers three broadcast receivers. onStop saves the cache, unbinds the services and
 * unregisters the receivers. loadTrack fills the screen for trackIndex. The service callbacks and
 * receivers compare incoming URIs with getCurrentFileUrl and refresh the status text, seek bar,
 * buttons and menus. Playback positions are kept per URI in the cache with putInt and getInt, so a
 * track resumes where it was left.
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

public class Podcast28564_Episode extends MivorioActivity {
	private SeekBar seekBar;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * Stays -1 until onCreate looks it up with AnalyticsIds.getId; loadTrack passes it to
	 * AnalyticsIds.getName.
	 */
	int analyticsId = -1;
	private AudioService audioService;
	/**
	 * Set true only in audioConnection.onServiceConnected. startPlaybackService checks it to
	 * decide whether it still has to bind.
	 */
	private boolean audioServiceBound;
	/**
	 * Set before bindService so that a second onStart does not bind again while the connection is
	 * pending. onStop unbinds when either flag is set, so a bind whose callback never arrived is
	 * still released.
	 */
	private boolean audioBindRequested;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Index of the displayed item in playlist, or -1 when none is loaded. loadTrack sets it only
	 * after playlist.getItem returns an item. It is saved under "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;
	/**
	 * Flipped by the blinker runnable on each tick, so the current-time view alternates between
	 * visible and invisible.
	 */
	private boolean blinkOn;
	private Playlist playlist;
	/**
	 * Gates the download entries in the context menu and the download, cancel and delete items in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadAllowed = false;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Background color taken from the toolbar swatch and applied to the music controls and the
	 * episode header.
	 */
	private int swatchColor;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;

	private MenuItem gotoCurrentTrackItem;
	/**
	 * One checker is shared by all instances; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Mode used by the play button and context item 15. onStart replaces it with the stored
	 * preference; item 14 ignores it and forces STREAM.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Adds an item only when its id is not already in the menu. In onCreateContextMenu the same id
	 * (for example 16 for pause) can be requested from more than one branch, and this keeps it
	 * from appearing twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * -1 means the accent is taken from the toolbar theme's text color. If that theme
	 * attribute resolves to 0, accentColor keeps its current value.
	 */
	private void applyColors(int accent) {
		int color;
		if (accent == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, toolbarTheme));
				accentColor = color;
			}
		} else {
			accentColor = accent;
		}
		// accentColor is applied as an SRC_IN filter to the play and pause icons and as text color
		// to the time, status, track and date views. Any view missing from the layout is skipped.
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

	/**
	 * Returns false whenever the cache service is unbound. With a bound service, for example, NONE
	 * or CANCELLED gives true, while DOWNLOADED gives false.
	 */
	private boolean canDownload(String currentFileUrl) {
		boolean shouldShow = false;
		// Downloadable only when the item isn't queued, downloading, downloaded or playing
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService
					.getType(currentFileUrl);
			if (status != CacheItem.CacheState.QUEUED
					&& status != CacheItem.CacheState.DOWNLOADING
					&& status != CacheItem.CacheState.DOWNLOADED
					&& status != CacheItem.CacheState.PLAYING) {
				shouldShow = true;
			}
		}
		return shouldShow;
	}
	/**
	 * Uses defaultState when the cache has no state for the URL or is unbound. For example, when
	 * playing starts on an item with no cache entry, PLAYING is shown; if the cache already says
	 * STREAMING, that label is shown instead.
	 */
	private CacheItem.CacheState resolveCacheStatus(String currentFileUrl,
			CacheItem.CacheState defaultState) {
		CacheItem.CacheState status;
		if (audioCacheService != null) {
			status = audioCacheService.getType(currentFileUrl);
		} else {
			status = CacheItem.CacheState.NONE;
		}
		if (status == CacheItem.CacheState.NONE) {
			status = defaultState;
		}
		return status;
	}

	/**
	 * Does nothing when there is no playlist or the index has no item, so trackIndex and the
	 * screen keep their previous values. Otherwise it fills the header, description and artist
	 * rows, then the status, saved position, duration, menus and play state.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String date = "";
				// The date is parsed with DateParser and shown relative to now with minute
				// resolution and abbreviated units. A date that fails to parse is shown as the raw
				// string.
				if (item.date != null && item.date.length() > 0) {
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					if (d != null) {
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}
				// Set up the screen to display the clip data
				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				TextView position = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					int itemCount = playlist.size();
					// x_of_y gets a one-based position: trackIndex 0 in a 12-item playlist is
					// formatted with 1 and 12.
					String format = getString(R.string.x_of_y, trackIndex + 1, itemCount);

					if (position != null) {
						position.setText(format);
						position.setVisibility(View.VISIBLE);
					}
				} else {
					if (position != null) {
						position.setVisibility(View.GONE);
					}
				}
				position = (TextView) findViewById(R.id.date_text);
				// The date row is hidden when the item has no date text, so no empty label is left
				// on screen.
				if (date != null && date.length() > 0) {
					if (position != null) {
						position.setText(date);
						position.setVisibility(View.VISIBLE);
					}
				} else {
					if (position != null) {
						position.setVisibility(View.GONE);
					}
				}

				position = (TextView) findViewById(R.id.description_text);
				if (position != null) {
					// A null description shows the no_description string; an empty one is shown as
					// is.
					if (description != null) {
						position.setText(description);
					} else {
						position.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artistName = item.artist;
				// Heading, divider and text of the artist row are shown or hidden together, driven
				// by whether the artist name is non-empty.
				if ((artistName != null) && (artistName.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Both of these calls do nothing until the cache service is bound. cacheConnection
				// repeats the same steps for the current track once it connects.
				updateStatusFor(item.uri);
				restoreProgress(item.uri);
				// restore duration if possible
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Menu visibility depends on trackIndex and the cache state, so both are refreshed
				// after the track changes.
				updateMenuVisibility();
				updateDownloadMenuItems();

				// Set status
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					AudioService.PlaybackState state = audioService
							.getPlaybackState();
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(),
								CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(),
								CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								if (track.isRemote()) {
									if (audioCacheService == null
											|| !audioCacheService
											.isCached(track.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				String screenTitle = "Podcast ("
						+ AnalyticsIds.getName(this, analyticsId) + ")";
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs ours, whichever track it is on and
	 * whether or not it is playing.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Used for the cancel entries, which cover both a queued and an active download.
	 */
	private boolean isQueuedOrDownloading(String url) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getType(url);
			if ((status == CacheItem.CacheState.QUEUED)
					|| (status == CacheItem.CacheState.DOWNLOADING)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Also requires the service's currentTrackIndex to equal trackIndex. This does not check
	 * isPlaying, so it holds when the service is paused or stopped on this track; callers that
	 * care ask isPlaying or isPaused themselves.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}
	/**
	 * A null or empty name never matches, even when getCurrentFileUrl also returns an empty
	 * string.
	 */
	private boolean isCurrentFile(String mediaFile) {
		boolean result = false;
		if (mediaFile != null && mediaFile.length() > 0) {
			String currentFile = getCurrentFileUrl();
			result = mediaFile.equals(currentFile);
		}
		return result;
	}

	/**
	 * Acts only when the service is on this playlist and on this track, so pausing from this
	 * screen never pauses another episode.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean mine = playlist.isSameAs(audioService.getPlaylist());
			int currentTrack = -1;
			if (mine) {
				currentTrack = audioService.currentTrackIndex;
			}
			if (mine && currentTrack == trackIndex) {
				// The current track is playing, send the events
				if (audioCacheService != null) {
					// The cache is marked PAUSED before the PAUSE action is sent through
					// startService, so the stored state is in place when the service's own
					// broadcasts arrive.
					audioCacheService.putType(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
				}
				startService(new Intent(
						"com.mivorio.dev245803.app709825.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class));
			}
		}
	}

	private String getCurrentFileUrl() {
		// Empty when there is no playlist or no track. Broadcast handlers skip empty URIs, so
		// nothing matches then.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri
				: "";
	}

	/**
	 * Takes the millisecond position saved for the file. A stored value of 0 or less leaves the
	 * seek bar and time text as they are.
	 */
	private void restoreProgress(String filename) {
		if (audioCacheService != null) {
			int lastPos = audioCacheService.getInt(filename);
			if (lastPos > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(lastPos);
					setCurrentTime(TimeFormatter.formatMillis(lastPos));
				}
			}
		}
	}
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the backgrounds alone. The text color is always passed to
		// applyColors, where -1 means the accent is resolved from the theme.
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
			LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);
			if (linear != null) {
				linear.setBackgroundColor(swatchColor);
			}

			linear = (LinearLayout) findViewById(R.id.episode_header);
			if (linear != null) {
				linear.setBackgroundColor(swatchColor);
			}
		}
		applyColors(textColor);
	}
	/**
	 * The view is looked up lazily and cached. onStop clears statusText and seekBar, so they are
	 * found again after the activity restarts.
	 */
	private void setCurrentTime(String timeText) {
		if ((timeCurrent == null)) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(timeText);
		}
	}

	/**
	 * The state must not be null, because getLabel is called on it.
	 */
	private void setStatusText(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the status line instead of showing a label. All other states
			// show their label.
			if ((state == CacheItem.CacheState.STOPPED)
					|| (state == CacheItem.CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Used when the tracked track stops or a broadcast is not for this screen; it zeroes the bar
	 * and shows "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Of the two buttons, one is shown and the other hidden, and the shared buttons container gets
	 * the matching listener. A tap anywhere on the container therefore pauses while playing and
	 * plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Handles AudioCacheService broadcasts. LOADED is matched by cache file name; every other
	 * action acts only when its URI equals getCurrentFileUrl, so events for other episodes are
	 * ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Reacts only when the loaded cache file has the same name this screen passes to
			// selectCache and saveCache.
			if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(intentAction)) {
				String filename = intent
						.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
				if (filename != null
						&& filename.equals("Podcast28564_cache.dat")) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING"
					.equals(intentAction)) {
				// DOWNLOADING only refreshes the menus; progress text and bar come from
				// FileDownloaderReceiver.
				String uri = intent
						.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUrl())) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED"
					.equals(intentAction)
					|| "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE"
					.equals(intentAction)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUrl())) {
						// Downloaded the currently selected item, hide
						// the progress bar
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateDownloadMenuItems();

						// AUTOPLAY decides whether the finished download starts playing straight
						// away or only marks the item DOWNLOADED.
						boolean autoplay = intent.getBooleanExtra(
								"com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
						// Download finished with autoplay. The item is marked PLAYING, keeping the
						// service's position when it is on this track; -1 means no position,
						// and then only the state is stored.
						if (autoplay) {
							int marker = -1;
							Intent play = new Intent(
									"com.mivorio.dev245803.app709825.audio.action.PLAY",
									null, getApplicationContext(),
									AudioService.class);
							setStatusText(CacheItem.CacheState.PLAYING);
							if (audioCacheService != null
									&& playlist != null) {
								if (isPlayingCurrentTrack()) {
									marker = audioService.getPosition();
								}
								if (marker != -1) {
									audioCacheService.putItem(uri,
											marker,
											CacheItem.CacheState.PLAYING);
								} else {
									audioCacheService.putType(uri,
											CacheItem.CacheState.PLAYING);
								}
							}
							// Unlike startPlayback, this PLAY intent carries no SEEK_TO extra; it
							// has only the track index and player type 2.
							play.putExtra(
									"com.mivorio.dev245803.app709825.extra.TRACK_INDEX",
									trackIndex);
							play.putExtra(
									"com.mivorio.dev245803.app709825.extra.PLAYER_TYPE",
									2);

							startPlaybackService(play);
						} else {
							// Without autoplay the item is marked DOWNLOADED. When the service is
							// bound, its current position is stored with that state; otherwise
							// only the state is stored.
							int marker = -1;
							setStatusText(CacheItem.CacheState.DOWNLOADED);
							if (audioCacheService != null
									&& playlist != null) {
								if (audioService != null) {
									marker = audioService.getPosition();
								}
								if (marker != -1) {
									audioCacheService.putItem(uri,
											marker,
											CacheItem.CacheState.DOWNLOADED);
								} else {
									audioCacheService.putType(uri,
											CacheItem.CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(intentAction)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUrl())) {
						// Deleted the currently selected item, show a message
						// for a few seconds
						setStatusMessage(context
								.getString(R.string.status_deleted));
						// The "deleted" message stays for 4500 ms, then the runnable replaces it
						// with a status worked out again.
						if (uiHandler != null) {
							uiHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									// Status priority after the delay: service playing gives
									// PLAYING, service paused gives PAUSED, and otherwise the
									// cache's state for the current URL is shown.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheState.PAUSED);
										} else {
											if (audioCacheService != null) {
												setStatusText(audioCacheService.getType(getCurrentFileUrl()));
											}
										}
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getType(getCurrentFileUrl()));
										}
									}
									updateDownloadMenuItems();
								}

							}, 4500);
						}
						Toast.makeText(Podcast28564_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUrl())) {
						// Canceled the currently selected item download, show a
						// message
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(intentAction)) {
				// Cache errors name the file in the FILE extra rather than FROM_URI.
				String uri = intent
						.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUrl())) {
						// Error occurred on the currently selected item, show a
						// message
						String error = intent
								.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, error));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE"
					.equals(intentAction)) {
				// STATUS_CHANGE carries the state as an enum name. CacheState.valueOf throws
				// IllegalArgumentException for a name it does not know.
				String downloadfile = intent
						.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if ((downloadfile != null) && (downloadfile.length() > 0)) {
					if (downloadfile.equals(getCurrentFileUrl())) {
						String status = intent
								.getStringExtra("com.mivorio.dev245803.app709825.extra.STATUS");
						if (status != null) {
							CacheItem.CacheState state = CacheItem.CacheState
									.valueOf(status);
							setStatusText(state);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Binding callback for AudioCacheService. On connect it selects this screen's cache file, then
	 * repeats the status, progress and menu steps that loadTrack skipped while the service was
	 * unbound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service object is read through the binder's serviceRef. If that yields null,
			// only cacheBound is set and nothing else runs.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectCache("Podcast28564"
						+ "_cache.dat");
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						updateStatusFor(track.uri);
						if (audioService != null) {
							boolean mine = playlist
									.isSameAs(audioService.getPlaylist());
							int currentTrack = -1;
							if (mine) {
								currentTrack = audioService.currentTrackIndex;
							}
							// The saved position is restored only when the service is not on this
							// track. When it is, updateSeekBar and progressUpdater take the live
							// position from the service instead.
							if (!mine || currentTrack != trackIndex) {
								restoreProgress(track.uri);
							}
						} else {
							restoreProgress(track.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes every cache-dependent path fall back to its unbound
			// behavior, for example intents instead of direct calls.
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Syncs the download, cancel and delete items with the cache state of the current track.
	 * Download and cancel are only shown for a remote track that is not cached yet, delete for a
	 * cached one. With no cache service or playlist, all three are hidden.
	 */
	private void updateDownloadMenuItems() {
		boolean recreateMenu = false;
		if (audioCacheService != null && playlist != null) {
			boolean shouldShow = true;
			String currentFileUrl = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null || !audioItem.isRemote()
					|| audioCacheService.isCached(currentFileUrl)) {
				shouldShow = false;
			}
			if (downloadItem != null) {
				boolean itemVisible = downloadItem.isVisible();
				boolean shouldBeVisible = shouldShow;
				if (shouldShow) {
					shouldBeVisible = canDownload(currentFileUrl);
				}
				// setVisible runs only when the visibility changes, and the options menu is
				// invalidated once at the end if anything changed. Frequent PROGRESS broadcasts
				// therefore do not rebuild the menu each time.
				if (itemVisible != shouldBeVisible) {
					recreateMenu = true;
					downloadItem.setVisible(shouldBeVisible);
				}
			}
			if (cancelDownloadItem != null) {
				boolean itemVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = shouldShow;
				if (shouldShow) {
					// Here cancel is shown only for DOWNLOADING. onPrepareOptionsMenu uses
					// isQueuedOrDownloading, which also covers QUEUED.
					shouldBeVisible = audioCacheService != null
							&& audioCacheService.getType(currentFileUrl) == CacheItem.CacheState.DOWNLOADING;
				}
				if (itemVisible != shouldBeVisible) {
					recreateMenu = true;
					cancelDownloadItem.setVisible(shouldBeVisible);
				}
			}
			if (deleteItem != null) {
				boolean itemVisible = deleteItem.isVisible();
				// Delete visibility does not use shouldShow: it depends only on the item being
				// remote and already cached.
				boolean shouldBeVisible = audioItem != null && audioItem.isRemote()
						&& audioCacheService.isCached(getCurrentFileUrl());
				if (itemVisible != shouldBeVisible) {
					recreateMenu = true;
					deleteItem.setVisible(shouldBeVisible);
				}
			}
		} else {
			if ((downloadItem != null) && (downloadItem.isVisible())) {
				recreateMenu = true;
				downloadItem.setVisible(false);
			}
			if ((cancelDownloadItem != null)
					&& (cancelDownloadItem.isVisible())) {
				recreateMenu = true;
				cancelDownloadItem.setVisible(false);
			}
			if ((deleteItem != null) && (deleteItem.isVisible())) {
				recreateMenu = true;
				deleteItem.setVisible(false);
			}
		}
		if (recreateMenu) {
			supportInvalidateOptionsMenu();
		}
	}
	/**
	 * Starts playback in the mode read from preferences in onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * Binding callback for AudioService. On connect it reconciles our playlist with the service's,
	 * refreshes the seek bar and menus, and restarts the blinking time when this track is paused.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service)
					.serviceRef.get();
			if (audioService != null) {
				audioServiceBound = true;
				updateSeekBar();
				if (playlist != null) {
					Playlist isp = audioService
							.getPlaylist();
					// An empty or missing service playlist is replaced by ours, with player type
					// 2.
					if (isp == null || isp.size() == 0) {
						// Service has no playlist, give it ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						// For an equal playlist, the service's instance is adopted so both sides
						// share one object and its current index.
						if (playlist.isSameAs(isp)) {
							// same list, these should be the same.
							playlist = isp;
						} else {
							// Not same list, switched playlists.
							if (isp.playbackState != AudioService.PlaybackState.Preparing
									&& isp.playbackState != AudioService.PlaybackState.Playing
									&& isp.playbackState != AudioService.PlaybackState.Paused) {
								// and the service isn't playing yet
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					// Invalidating makes onPrepareOptionsMenu recompute the goto-current-track
					// item for the reconciled playlist.
					supportInvalidateOptionsMenu();

					// Blink the current time when this track is paused
					if (audioService != null) {
						// The blinking time is restarted only when the playlist's current index is
						// the displayed track, the service is paused, and its current item
						// matches.
						boolean mine = (playlist.getCurrentIndex() == trackIndex);
						if (mine) {
							if (audioService.playbackState == AudioService.PlaybackState.Paused) {
								AudioItem track = playlist.getCurrentItem();
								if (track != null) {
									if (track.matches(audioService.getCurrentItem())) {
										startBlinking();
									}
								}
							}
						}
					}
				} else {
	                // With no playlist of our own, the service's list is taken over only when it
	                // is non-empty, was set with player type 2, and names this class as owner
	                // (exact name or containing className). The screen then shows the service's
	                // current track.
	                Playlist p = audioService
	                            .getPlaylist();
					if (p != null) {
						if (p.size() > 0) {
							if (audioService.getPlayerType() == 2) {
								String classname = Podcast28564_Episode.this.getClass().getName();
								if (classname.equals(p.className)
										|| classname
										.contains(p.className)) {
									playlist = p;
									loadTrack(playlist.getCurrentIndex());
								}
							}
						}
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};
	/**
	 * Handles AudioService broadcasts: playback state, position, track change and errors for the
	 * displayed episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
				int intentPlayerType = intent
						.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
				AudioItem item = intent
						.getParcelableExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");
				// A state change is applied only when it has player type 2, the playlist's current
				// index is the displayed track, and the broadcast's item matches that track.
				// Anything else resets the controls to a not-playing look.
				if (intentPlayerType == 2
						&& playlist != null
						&& item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item
						.matches(playlist.getCurrentItem())) {
					// The STATE extra must be a PlaybackState name for valueOf to succeed.
					AudioService.PlaybackState currentState = AudioService.PlaybackState
							.valueOf(state);
					updatePlayPauseButtons(currentState == AudioService.PlaybackState.Playing);
					if (currentState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(),
								CacheItem.CacheState.PLAYING));
					} else if (currentState == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (currentState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(),
								CacheItem.CacheState.STOPPED));
					} else if (currentState == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								if (track.isRemote()) {
									if (audioCacheService == null
											|| !audioCacheService
											.isCached(track.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// Playing can make the goto-current-track item relevant, so the menu
					// visibility is checked again.
					currentState = AudioService.PlaybackState.valueOf(state);
					if (currentState == AudioService.PlaybackState.Playing) {
						updateMenuVisibility();
					}
				} else {
					// Not something we are tracking, fix play/pause/progress
					// status back to NONE
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position updates are matched by file URI. Each one also goes into the cache, so
				// restoreProgress and updateSeekBar find the latest position later.
				String audioFile = intent
						.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				if (isCurrentFile(audioFile)) {
					int lastPos = intent.getIntExtra(
							"com.mivorio.dev245803.app709825.extra.SEEK_POSITION",
							0);
					// Tracking position of currently selected item, keep it
					// synced
					if (getSeekBar() != null) {
						seekBar.setProgress(lastPos);
						setCurrentTime(TimeFormatter
								.formatMillis(lastPos));
					}
					if (audioCacheService != null) {
						audioCacheService.putInt(audioFile,
								lastPos);
					}
				}
			} else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// nothing to update
			} else if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1. A change is loaded only when the index differs from
				// the displayed one.
				int index = intent.getIntExtra(
						"com.mivorio.dev245803.app709825.extra.TRACK_INDEX", -1);
				if (index != trackIndex) {
					loadTrack(index);
				}
			} else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action)
					&& audioService != null) {
				setStatusText(CacheItem.CacheState.ERROR);
			}
		}
	}
	/**
	 * Pauses only when the service is on this track; see pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28564_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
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
	 * Finishes the activity before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The ids match those added in onCreateContextMenu: 15 play, 14 stream, 16 pause, 17 stop, 18
	 * rewind, 19 delete, 12 download, 11 download and play, 13 cancel. Any other id goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case 15:
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case 14:
			// Streams even when the preferred mode would download first.
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case 16:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			handled = true;
			break;
		case 17:
			if (isPlayingPlaylist()) {
				startService(new Intent(
						"com.mivorio.dev245803.app709825.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			}
			handled = true;
			break;
		case 18:
			if (isPlayingPlaylist()) {
				// Rewinds the service and stores 0 for the service's current item. The seek bar is
				// reset only when that item is the displayed track.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem item1 = playlist.getCurrentItem();
					if (item1 != null) {
						audioCacheService.putInt(item1.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			handled = true;
			break;
		case 19:
			if (audioCacheService != null) {
				// With the cache bound the file is deleted by a direct call; otherwise a DELETE
				// intent starts the service with the URI. The DELETED broadcast then updates the
				// screen in both cases.
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			} else {
				Intent delete = new Intent(
						"com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				delete.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI",
						getCurrentFileUrl());
				startService(delete);
			}
			handled = true;
			break;
		case 12:
			if (audioCacheService != null) {
				// Plain download: the direct call's third argument and the AUTOPLAY extra of the
				// intent fallback are both false. Item 11 passes true in both places.
				audioCacheService.startDownload(getCurrentFileUrl(),
						false, false);
			} else {
				Intent download = new Intent(
						"com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI",
						getCurrentFileUrl());
				download.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
				startService(download);
			}
			handled = true;
			break;
		case 11:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUrl(),
						false, true);
			} else {
				Intent download = new Intent(
						"com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI",
						getCurrentFileUrl());
				download.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
				startService(download);
			}
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case 13:
			if (audioCacheService != null) {
				// Cancel works only through the bound service; there is no intent fallback.
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			handled = true;
			break;
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	private PlayClickListener playListener = new PlayClickListener();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast28564_activity_title);
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// Each button gets a click listener and is registered for the context menu, so a long
			// press opens the menu built in onCreateContextMenu.
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (analyticsId == -1) {
			analyticsId = AnalyticsIds.getId(this,
						"com.mivorio.dev245803.app709825.Podcast28564");
		}
		// If playlist is still null here, onStart loads the restored trackIndex once it has
		// fetched the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		// On a fresh start, the TRACK_INDEX intent extra chooses the track, loaded from the
		// manager's current playlist.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
	    		playlist = Podcast28564_PlaylistManager
					.getCurrentPlaylist();
				loadTrack(track);
			}
		}
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBannerAd(this, adLayout);
		// Hardware volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a color.
		applyColors(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Entries are added only while the cache service is bound and a playlist exists; otherwise
		// the menu has just its header.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// First branch: a remote track that is not cached. It can offer download (when allowed
			// and possible), cancel (when queued or downloading), stream (unless already
			// streaming, downloading, downloaded, playing or paused), and pause or stop when the
			// service is on this track.
			if (audioCacheService != null && playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null
						&& audioItem.isRemote()
						&& !audioCacheService
								.isCached(getCurrentFileUrl())) {
					if (downloadAllowed) {
						boolean shouldShowDownload = canDownload(getCurrentFileUrl());
						if (shouldShowDownload) {
							addMenuItem(menu,
									11,
									R.string.audio_context_menu_download_and_play);
							addMenuItem(menu,
									12,
									R.string.audio_context_menu_download);
						}
					}
					if (isQueuedOrDownloading(getCurrentFileUrl())) {
						addMenuItem(menu,
								13,
								R.string.audio_context_menu_cancel_download);
					}
					// Streaming is offered unless the cache already reports the track as
					// streaming, downloading, downloaded, playing or paused.
					String currentFileUrl = getCurrentFileUrl();
					CacheItem.CacheState status;
					boolean shouldShowStream = true;
					if (audioCacheService != null) {
						status = audioCacheService.getType(currentFileUrl);
						if (status == CacheItem.CacheState.STREAMING
								|| status == CacheItem.CacheState.DOWNLOADING
								|| status == CacheItem.CacheState.DOWNLOADED
								|| status == CacheItem.CacheState.PLAYING
								|| status == CacheItem.CacheState.PAUSED) {
							shouldShowStream = false;
						}
					}
					if (shouldShowStream) {
						addMenuItem(menu, 14,
								R.string.audio_context_menu_stream);
					}
					if (isPlayingCurrentTrack()) {
						if (audioService != null) {
							if (audioService.isPlaying()) {
								addMenuItem(menu,
										16,
										R.string.audio_context_menu_pause);
							}
						}
					}
					if (isPlayingCurrentTrack()) {
						if (audioService != null) {
							if (audioService.isPlaying()
									|| audioService.isPaused()) {
								addMenuItem(menu,
										17,
										R.string.audio_context_menu_stop);
							}
						}
					}
				} else {
					// Local or cached tracks: play is offered unless the service is playing this
					// track; pause and stop follow the same rules as the remote branch.
					if (audioService != null) {
						if (!isPlayingCurrentTrack()
								|| !audioService.isPlaying()) {
							addMenuItem(menu,
									15,
									R.string.audio_context_menu_play);
						}
					} else {
						// audioService is null in this branch, so !isPlayingCurrentTrack() is true
						// and the play item is added without touching audioService.
						if (!isPlayingCurrentTrack()
								|| !audioService.isPlaying()) {
							addMenuItem(menu,
									15,
									R.string.audio_context_menu_play);
						}
					}
					if (isPlayingCurrentTrack()) {
						if (audioService != null) {
							if (audioService.isPlaying()) {
								addMenuItem(menu,
										16,
										R.string.audio_context_menu_pause);
							}
						}
					}
					if (isPlayingCurrentTrack()) {
						if (audioService != null) {
							if (audioService.isPlaying()
									|| audioService.isPaused()) {
								addMenuItem(menu,
										17,
										R.string.audio_context_menu_stop);
							}
						}
					}
				}
				// Rewind is offered only when the seek bar has moved past 0.
				if (seekBar != null) {
					int progress = seekBar.getProgress();
					if (progress > 0) {
						addMenuItem(menu, 18,
								R.string.audio_context_menu_rewind);
					}
				}
				// Delete is offered whenever the current file is in the cache, whichever branch
				// ran above.
				if (audioCacheService.isCached(getCurrentFileUrl())) {
					addMenuItem(menu, 19,
							R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item references kept here are the ones updateDownloadMenuItems, updateMenuVisibility
		// and onPrepareOptionsMenu toggle later.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// Share is shown as an always-visible action only when shareEnabled is set; otherwise it
		// is removed from the menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
   			Playlist p = Podcast28564_PlaylistManager
					.getCurrentPlaylist();
			// The playlist is replaced only when the manager has one, so a null result keeps the
			// current playlist.
			if (p != null) {
				playlist = p;
			}
			// Without a TRACK_INDEX extra, the displayed track stays as it was.
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				loadTrack(track);
			}
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.preferences:
			// start the Preferences activity
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		// Stop is sent only when the service holds this playlist, whichever track it is on.
		case R.id.stop:
			// Stop playback
			if (isPlayingPlaylist()) {
				startService(new Intent(
						"com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			break;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentFileUrl(),
						false, false);
			} else {
				Intent download = new Intent(
						"com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI",
						getCurrentFileUrl());
				download.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
				startService(download);
			}
			break;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			break;
		// Builds "title (artist, album, date) uri" from the parts that are present. For example,
		// title "Ep 5" with artist "A", no album and a parseable date gives "Ep 5 (A, <date>)
		// <uri>"; a title alone gives "Ep 5 <uri>". With a playlist but no item, the shared text
		// stays empty.
		case R.id.share:
			String text;
			String shareText = "";
        	String name = getTitle().toString();
        	if (playlist != null) {
            	AudioItem item1 = playlist.getItem(trackIndex);
            	if (item1 != null) {
            		String trackname = item1.title;
            		String artist = item1.artist;
            		String album = item1.album;
            		String date = item1.date;
        			boolean useArtist = (artist == null || artist.length() == 0) ? false : true;
        			boolean useAlbum = (album == null || album.length() == 0) ? false : true;
        			// A date counts only if DateParser can parse it; unparseable date text is left
        			// out of the label.
        			boolean useDate = (date == null || date.length() == 0 || DateParser.parse(date) == null) ? false : true;
        			if (useArtist || useAlbum || useDate) {
        				String label = trackname + " (";
        				if (useArtist) {
        					label = label + artist;
        					if (useAlbum) {
        						label = label + ", " + album;
        					}
        					if (useDate) {
        						Date d = DateParser.parse(date);
        						if (d != null) {
            						label = label + ", "
            								+ DateUtils.formatDateTime(this,
            										d.getTime(),
            										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        						}
        					}
        				} else if (useAlbum) {
        					label = label + album;
        					if (useDate) {
        						Date d = DateParser.parse(date);
        						if (d != null) {
            						label = label + ", "
            								+ DateUtils.formatDateTime(this,
            										d.getTime(),
            										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        						}
        					}
        				} else if (useDate) {
    						Date d = DateParser.parse(date);
    						if (d != null) {
        						label = label
        								+ DateUtils.formatDateTime(this,
        										d.getTime(),
        										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    						}
        				}
        				trackname = label + ")";
        			}
        			shareText = trackname + " ";
        			shareText = shareText + item1.uri;
            	}
        	} else {
        		// Without a playlist, the activity title is shared instead.
        		shareText = name;
        	}
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            // listening_to wraps the text, which is sent as a plain-text ACTION_SEND for the user
            // to pick a target app.
            text = getString(R.string.listening_to, shareText);
            send.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(send);
            break;
		// Jumps the screen to the playlist's current index; -1 shows a toast instead.
		case R.id.goto_current_track:
			if (playlist != null) {
				int playingTrack = playlist.getCurrentIndex();
				if (playingTrack != -1) {
					loadTrack(playingTrack);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			if (isPlayingPlaylist()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem item1 = playlist.getCurrentItem();
					if (item1 != null) {
						audioCacheService.putInt(item1.uri, 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			} else {
				Intent delete = new Intent(
						"com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				delete.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI",
						getCurrentFileUrl());
				startService(delete);
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean mine = playlist.isSameAs(audioService
						.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Goto-current-track is shown only when the service holds our playlist, a current
				// track exists, and it differs from the displayed one.
				if (mine && currentTrack != -1 && currentTrack != trackIndex) {
					visible = true;
				}
				gotoCurrentTrackItem.setVisible(visible);
			} else {
				gotoCurrentTrackItem.setVisible(visible);
			}
		}
		// Download, cancel and delete are hidden entirely unless downloadAllowed is set, the cache
		// is bound and a playlist exists.
		if (downloadAllowed && audioCacheService != null && playlist != null) {
			boolean shouldShow = true;
			String currentFileUrl = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem == null || !audioItem.isRemote()
					|| audioCacheService.isCached(currentFileUrl)) {
				shouldShow = false;
			}
			if (downloadItem != null) {
				boolean shouldBeVisible = shouldShow;
				if (shouldShow) {
					shouldBeVisible = canDownload(currentFileUrl);
				}
				downloadItem.setVisible(shouldBeVisible);
			}
			if (cancelDownloadItem != null) {
				boolean shouldBeVisible = shouldShow;
				if (shouldShow) {
					// Here cancel also covers a queued download, not only an active one.
					shouldBeVisible = isQueuedOrDownloading(currentFileUrl);
				}
				cancelDownloadItem.setVisible(shouldBeVisible);
			}
			if (deleteItem != null) {
				boolean shouldBeVisible = audioItem != null && audioItem.isRemote()
						&& audioCacheService.isCached(getCurrentFileUrl());
				deleteItem.setVisible(shouldBeVisible);
			}
		} else {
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved so that onCreate can restore the displayed track after recreation.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * The playlist and track are loaded before the services are bound. The service-dependent parts
	 * of loadTrack are therefore skipped here and filled in later by the two connection callbacks.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast28564_PlaylistManager
				.getCurrentPlaylist();
    		playlist = Podcast28564_PlaylistManager
				.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent i = getIntent();
				if (i != null) {
					int track = i.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}

		// Reread on every start, so a preference change takes effect when the user returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds only once per start; onStop clears both flags.
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev245803.app709825.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The START action with player type 2 is used as the bind intent.
			intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so every start/stop pair registers and unregisters exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Does nothing until AudioService is bound; audioConnection calls it again on connect.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The cache is saved before unbinding: by a direct call when bound, otherwise by a
		// SAVE_CACHE intent naming the same file.
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast28564_cache.dat");
		} else {
			Intent save = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			save.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME",
					"Podcast28564_cache.dat");
			startService(save);
		}
		// Unbinds when a bind was requested even if the connection never arrived, and drops the
		// service reference so no callback uses it after stop.
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Cleared so that the lazy lookups find the views again. progressUpdater also stops on a
		// null seek bar.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * startService keeps playback running after the activity unbinds. The bind is made only if not
	 * already bound; when already bound, updateSeekBar restarts the seek bar updates.
	 */
	private void startPlaybackService(Intent play) {
		startService(play);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(play, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Needs a valid trackIndex. It hands our playlist to the service with player type 2 and cache
	 * use turned on, then picks how to play: local or asset directly, remote and cached from the
	 * cache, STREAM mode by streaming, otherwise by downloading first with autoplay.
	 */
	private void startPlayback(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isAsset()) {
					// Local items play directly
					Intent play = new Intent(
							"com.mivorio.dev245803.app709825.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					play.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
					// Playback starts from the seek bar position, which is also stored in the
					// cache. A bar at 90000 starts playing at 90 seconds.
					int seekTo = getSeekPosition();
					play.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.putInt(item.uri, seekTo);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startPlaybackService(play);
				} else if (!item.type.isLiveStream() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isCached(item.uri)) {
							// Already downloaded, play the cached copy
							Intent play = new Intent(
									"com.mivorio.dev245803.app709825.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							play.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
							play.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							play.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
							audioCacheService.putInt(item.uri, seekTo);
							// STREAMING is shown only when the service is already on this file and
							// streaming; otherwise PLAYING is shown for the cached copy.
							if (audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								setStatusText(CacheItem.CacheState.STREAMING);
							} else {
								setStatusText(CacheItem.CacheState.PLAYING);
							}
							startPlaybackService(play);
						} else if (mode == PlayerType.STREAM) {
							Intent play = new Intent(
									"com.mivorio.dev245803.app709825.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							play.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
							play.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							play.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
							audioCacheService.putInt(item.uri, seekTo);
							// Mirror of the cached case: PLAYING is shown only when the service is
							// already on this file and playing from the cache.
							if (audioService != null
									&& isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingFromCache()) {
								setStatusText(CacheItem.CacheState.PLAYING);
							} else {
								setStatusText(CacheItem.CacheState.STREAMING);
							}
							startPlaybackService(play);
						} else if (canDownload(item.uri)) {
							// Download first, then play
							String url = item.uri;
							// Download-then-play needs a non-empty URL and available external
							// storage. The seek position is stored first, so playback can resume
							// there once the DOWNLOADED broadcast with autoplay starts it.
							if (url != null && url.length() > 0) {
								if (NetworkPolicy.isExternalStorageAvailable()) {
									audioCacheService.putInt(item.uri, getSeekPosition());
									if (!audioCacheService.startDownload(url, false, true)) {
										Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Remote items cannot be played at all without the cache service.
						Toast.makeText(this, R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Lazy lookup; may return null when the layout has no seek bar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Created when the activity object is constructed; used to post the delayed status restore
	 * after a delete.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * These three receiver fields are null whenever the receiver is not registered; onStart and
	 * onStop depend on that.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private int accentColor = 0xdfffffff;
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Handles FileDownloader broadcasts for the current URI: progress text and bar, cancel and
	 * error. The progress bar is hidden when a download is cancelled or fails.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUrl())) {
						// Missing byte counts default to 0, which sends the broadcast to the
						// size-only branch.
						long progress = intent.getLongExtra(
								"com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra(
								"com.mivorio.dev245803.app709825.extra.TOTAL_BYTES", 0);
						String progressText = "";
						if (total > 0) {
							progressText = TimeFormatter.formatByteProgress(
									context,
									progress,
									total,
									context.getString(R.string.downloading_x_of_y_bytesize));
							// Byte counts are converted with toProgressValue before going into the
							// ProgressBar, whose max and progress are ints. The bar hides itself
							// once progress reaches max.
							int prog = TimeFormatter.toProgressValue(progress);
							int max = TimeFormatter.toProgressValue(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) 
										findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(prog);
								downloadProgress
										.setVisibility(prog < max ? View.VISIBLE
												: View.GONE);
							}
						} else {
							// With an unknown total, only the downloaded size is shown and the
							// progress bar is left as it was.
							progressText = TimeFormatter
									.formatByteSize(context,
											progress,
											context.getString(R.string.downloading_x_bytesize));
						}
						// The progress text replaces the status line on every update; the menus
						// follow the cache state.
						setStatusMessage(progressText);
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED"
					.equals(intentAction)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUrl())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR"
					.equals(intentAction)) {
				String uri = intent
						.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentFileUrl())) {
						String error = intent
								.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							setStatusMessage(context.getString(
									R.string.error_message, error));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	/**
	 * Refreshes the seek bar from the service once per second while playing, by posting itself on
	 * the seek bar. It stops when the seek bar or service is gone or playback is no longer
	 * playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if ((seekBar == null) || audioService == null) {
				return;
			}
			// The position is updated only when the service is on this playlist and this track;
			// otherwise the bar keeps the displayed episode's own position.
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean mine = false;
				if (playlist != null
						&& playlist
								.isSameAs(audioService
										.getPlaylist())) {
					mine = true;
				}
				int currentTrack = -1;
				if (mine) {
					currentTrack = audioService.currentTrackIndex;
				}
				if (mine && currentTrack == trackIndex) {
					int lastPos = audioService.getPosition();
					if (lastPos > 0) {
						seekBar.setProgress(lastPos);
						setCurrentTime(TimeFormatter
								.formatMillis(lastPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			// Reposting happens only while playing, so pausing ends the loop. updateSeekBar starts
			// it again.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};


	/**
	 * Acts only after timeCurrent has been looked up. It stops the timer and forces the time
	 * visible, so the time cannot stay hidden after a blink.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (timeCurrent != null) {
				blinker.stop();
				timeCurrent.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Pairs with stopBlinking; used while this track is paused.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	/**
	 * Each BlinkTimer tick toggles the current-time view between visible and invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Does nothing while the cache is unbound.
	 */
	private void updateStatusFor(String filename) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getType(filename);
			setStatusText(status);
		}
	}
	/**
	 * Keeps goto-current-track in step with playback and invalidates the menu only when its
	 * visibility actually changes.
	 */
	private void updateMenuVisibility() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = (audioService != null && trackIndex != -1
					&& isPlayingPlaylist() && playlist.getCurrentIndex() != trackIndex);
			if (visible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void updateSeekBar() {
		// Always looks the seek bar up again rather than trusting the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean mine = false;
			boolean playing = false;
			if (playlist != null
					&& (playlist.isSameAs(audioService.getPlaylist()))) {
				mine = true;
			}
			int currentTrack = -1;
			if (mine) {
				currentTrack = audioService.currentTrackIndex;
			}
			if (mine && currentTrack == trackIndex) {
				playing = true;
			}
			// When the service is prepared on this track, the bar takes the service's duration and
			// position. For example, duration 300000 and position 61000 give max 300000 and
			// progress 61000, and the updater is started if playing.
			if (audioService.isPrepared() && playing) {
				seekBar.setMax(audioService.getDuration());
				int lastPos = audioService.getPosition();
				if (lastPos > 0) {
					seekBar.setProgress(lastPos);
					setCurrentTime(TimeFormatter.formatMillis(lastPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise the position saved in the cache for the displayed track is shown.
				AudioItem track = null;
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && track != null) {
					int lastPos = audioCacheService.getInt(track.uri);
					if (lastPos > 0) {
						seekBar.setProgress(lastPos);
						setCurrentTime(TimeFormatter.formatMillis(lastPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without the cache or a track, the progress is zeroed but the time text is
					// left unchanged.
					seekBar.setProgress(0);
				}
			}
			// A new listener is installed on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags act. The service seeks only when it is on this track, but
					// the position is stored in the cache either way, so a later play starts from
					// the dragged point through getSeekPosition.
					if (fromUser) {
						if (audioService != null) {
							boolean mine = false;
							if (playlist != null
									&& playlist
											.isSameAs(audioService
													.getPlaylist())) {
								mine = true;
							}
							int currentTrack = -1;
							if (mine) {
								currentTrack = audioService.currentTrackIndex;
							}
							if (mine && currentTrack == trackIndex) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter
									.formatMillis(progress));
							// Also save the current position
							if (audioCacheService != null) {
								audioCacheService.putInt(getCurrentFileUrl(),
										progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

			});
			// The buttons show "playing" only when the service is playing this displayed track.
			updatePlayPauseButtons(audioService.isPlaying() && playing);
		}
	}
}
