/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download or delete it. In onStart the activity takes the playlist from
 * Podcast28559_PlaylistManager, loads the track at trackIndex, binds AudioService and
 * AudioCacheService, and registers three broadcast receivers. onStop reverses all of this after
 * saving the cache file. Play and pause go to AudioService as action intents, and the service's
 * broadcasts drive the buttons, seek bar, blinking time label and status text. The cache service
 * holds a per-URI state and a saved seek position. The UI reads these to restore progress and
 * decide which download menu entries to show.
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
import android.os.Build;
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

/**
 * Detail screen for a single episode. Most of its state is trackIndex, the playlist and the two
 * service references, and nearly every helper reads them again on each call instead of caching a
 * result.
 */
public class Podcast28559_Episode extends MivorioActivity {

	/**
	 * Static, so all instances share it. It gates the download entries (ids 11 and 12) in the
	 * context menu and all three download-related items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = false;					// Should download be enabled
    /**
     * Shared across instances and used only by isParentReachable, which passes it this activity
     * and the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate resolves it through AnalyticsIds.getId. loadTrack reads it to look
	 * up a name.
	 */
	int styleId = -1;
    /**
     * Index of the displayed episode in playlist, with -1 meaning none is loaded. It is saved
     * under "Track" and compared with audioService.currentTrackIndex to decide whether the service
     * is on this episode.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;									// Should share be enabled
    
	private AudioService audioService;									// active audio service
	private Playlist playlist;											// active play list 
	
	private FileDownloaderReceiver fileDownloaderReceiver;				// broadcast receiver for the progress of 
																		// FileDownloader downloads 
	
	private PlayerType playerType = PlayerType.STREAM;
    private TextView totalTimeView;                                 // UI elements
    private TextView currentTimeView;
    private TextView statusTextView;
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    
    /**
     * Links the local playlist with the service's active one once binding finishes. It either
     * adopts the service's playlist or hands its own over, depending on whether the service is
     * busy.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder's serviceRef may give back null. In that case nothing below runs and
            // audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            if (audioService != null) {
                audioBound = true;
                // Runs before the playlist is reconciled, so the seek bar and buttons first
                // reflect the local playlist as it stands.
                syncPlaybackUi();
                // Check to see if the active playlist originated from this activity
                if (playlist != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    // See if there is an active playlist
                    if (activePlaylist != null && activePlaylist.size() != 0) {
                        // Adopting the service's own instance means later isSameAs and
                        // getCurrentIndex calls see the live playback position, not a stale copy.
                        if (playlist.isSameAs(activePlaylist)) {
                            // If the playlist is the same as the active playlist, sync back to the
                            // AudioService object
                            playlist = activePlaylist;
                        } else if (!(activePlaylist.playbackState == PlaybackState.Preparing ||
                                activePlaylist.playbackState == PlaybackState.Playing ||
                                activePlaylist.playbackState == PlaybackState.Paused)) {
                            //If there is an active playlist that is stopped, then 
                            // sync the playlist to the audioService object.
                            // Do not sync the playlist here if playback is happening.
                            audioService.setPlaylist(playlist);
                            // Each place here that gives the service this playlist also sets
                            // player type 2. That is the same value every PLAY intent carries and
                            // the value AudioServiceReceiver requires before it treats a state
                            // change as its own.
                            audioService.playerType = 2;
                        }
                    } else {
                        // Sync the playlist to the AudioService object if neither is playing
                        // something
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // audioService has just become non-null, so onPrepareOptionsMenu must run
                    // again to recompute the go-to-track item.
                    supportInvalidateOptionsMenu();
                    // Figure out which state the active playlist is in and update
                    // the UI accordingly, if this is a playlist owned by this activity.
                    if (audioService != null) {
                        // When the service is paused on this same track and the items match, the
                        // current time stops blinking and stays visible. Other states leave
                        // blinking as set elsewhere.
                        if (playlist.getCurrentIndex() == trackIndex &&
                                audioService.playbackState == PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.matches(audioService.getCurrentItem()))
                                stopBlinking();
                        }
                    }
                } else {
                    // Without a local playlist, the activity adopts the service's playlist only
                    // when it is non-empty, uses player type 2 and was registered with this exact
                    // class name. It then shows that playlist's current track.
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null && activePlaylist.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        // If there is an active playlist and cache playback is active, then figure out
                        // if the active playlist was started by this activity.
                        String className = Podcast28559_Episode.this.getClass().getName();
                        // Match against the episode screen class registered with the active playlist
                        if (className.equals(activePlaylist.className)) {
                            playlist = activePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only drops the reference and flag. The actual unbindService call happens in onStop.
        public final void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * The bound flags are set in the connection callbacks. The requested flags are set just before
     * bindService, so a second onStart before the callback cannot bind twice. onStop unbinds if
     * either flag is set.
     */
    private boolean audioBound;                                    // Is the AudioService bound
    private boolean audioBindRequested;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flipped on every blink tick, so successive ticks alternately show and hide the current time.
     */
    private boolean blinkVisible;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private int toolbarSwatchColor;
    /**
     * Used to tint the controls. It is replaced only when applyIconColor gets an explicit colour
     * or resolves a non-zero toolbar theme.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * Selects this screen's cache file, then refreshes status, saved progress and download menu
     * items for the displayed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The same file name is written in onStop and filtered on in the LOADED broadcast,
                // so all three must stay in step.
                audioCacheService.selectCache("Podcast28559_cache.dat");
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        updateCacheStatus(track.uri);
                        // If the service is already on this track, the live position comes from
                        // syncPlaybackUi and progressRunnable. Restoring the cached value here
                        // would overwrite it, so that is skipped.
                        boolean currentTrack = audioService == null ? false
                                : playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!currentTrack)
                            restoreCachedProgress(track.uri);
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private MenuItem goToTrackItem;                                    // Go to track option menu item
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Bound to the main thread's looper, since it is created during construction. Used only to
     * delay the status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * BlinkTimer decides the tick rate. This runnable only toggles currentTimeView and does
     * nothing until the view has been looked up.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing. A pause or stop
     * therefore ends the loop after one last update, and syncPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            // Update the progress time for the seekbar at 1 second intervals
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService
                    .isPaused())) {
                // Position values only apply when the service's playlist and current track index
                // match this screen. Otherwise another episode's time would appear here.
                boolean currentTrack = playlist == null ? false
                        : playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (currentTrack) {
                    // The position is in milliseconds, the same unit as the seek bar maximum that
                    // syncPlaybackUi sets from getDuration.
                    int offset = audioService.getPosition();
                    if (offset > 0) {
                        seekBar.setProgress(offset);
                        setCurrentTimeText(TimeFormatter.formatMillis(offset));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Rescheduling depends only on the service playing, not on currentTrack. The loop
                // keeps running while another episode plays but does not touch the seek bar.
                if (audioService.isPlaying()) {
                    // Call this runnable again in 1 second to update the elapsed time
                    seekBar.postDelayed(Podcast28559_Episode.this.progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Plays using the preferred playerType, so a remote uncached episode may stream or download
     * depending on the saved play mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        public final void onClick(View v) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * pausePlayback does nothing unless the service is on this playlist and this track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        public final void onClick(View v) {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looks the view up on demand because onStop and syncPlaybackUi reset the field. Callers read
     * the field seekBar directly after a non-null return.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache's state for uri unless it is NONE, or the cache service is unbound, in
     * which case fallback is returned. For example, with the cache unbound and fallback PLAYING
     * the result is PLAYING.
     */
    private CacheState resolveCacheState(String uri, CacheState fallback) {
        CacheState state = audioCacheService != null ? audioCacheService.getType(uri) : CacheState.NONE;
        if (state == CacheState.NONE)
            state = fallback;
        return state;
    }

    /**
     * Passing -1 means "take the colour from the toolbar_theme attribute". Any other value is used
     * directly. The colour tints both play and pause icons with SRC_IN and recolours the time,
     * status, track and date labels.
     */
    private void applyIconColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
                iconColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, themeId));
        } else {
            iconColor = toolbarColor;
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView labelView = (TextView) findViewById(R.id.time_current);
        if (labelView != null)
            labelView.setTextColor(iconColor);
        labelView = (TextView) findViewById(R.id.status_text);
        if (labelView != null)
            labelView.setTextColor(iconColor);
        labelView = (TextView) findViewById(R.id.time_total);
        if (labelView != null)
            labelView.setTextColor(iconColor);
        labelView = (TextView) findViewById(R.id.track_text);
        if (labelView != null)
            labelView.setTextColor(iconColor);
        labelView = (TextView) findViewById(R.id.date_text);
        if (labelView != null)
            labelView.setTextColor(iconColor);
    }

    /**
     * startService comes first so the service keeps running after this activity unbinds. When the
     * activity is already bound, no onServiceConnected callback will arrive, so the UI is synced
     * directly.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    /**
     * On API 33 and later, receivers are registered as not exported, so only broadcasts from
     * inside this app reach them. Earlier versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, intentFilter);
    }

    /**
     * The context menu is rebuilt on each open, and this check keeps a second call with the same
     * id from adding a duplicate entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int labelResId) {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, labelResId);
    }

    /**
     * STOPPED and READY show an empty status line, while every other state shows its own label.
     */
    private void showCacheStatus(CacheState state) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Hands this playlist to the service and turns on caching, then picks a route. Local or asset
     * items play directly. A remote, non-live item plays if it is cached or if type is STREAM, and
     * otherwise starts a download. An item matching none of these routes does nothing.
     */
    private void playTrack(PlayerType type) {

        // A missing playlist or an out-of-range trackIndex does nothing, so the play button is
        // inert until a track has loaded.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                if (track.isLocal() || track.isAsset()) {
                    // If the audio item is local or already completed, start playback via the service.
                    Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                    // The start point is the seek bar's progress. It is also stored in the cache
                    // under the track URI, so a progress of 45000 sends SEEK_TO 45000 and records
                    // 45000 for later restores.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                        audioCacheService.putInt(track.uri, seekPosition);
                    showCacheStatus(CacheState.PLAYING);
                    startAndBindAudio(intent);
                } else if (!track.type.isLiveStream() && track.isRemote()) {
                    if (audioCacheService != null) {
                        // If the audio track is cacheable, we need to perform some additional actions
                        // based on whether or not it is in the cache already.
                        if (audioCacheService.isCached(track.uri)) {
                            // If the audio track is already in the cache, then start playback and
                            // update the UI accordingly.
                            Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekPosition);
                            audioCacheService.putInt(track.uri, seekPosition);
                            // If the service is already streaming this same file, the label stays
                            // STREAMING instead of switching to PLAYING while the switch to cached
                            // playback happens.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) {
                                showCacheStatus(CacheState.STREAMING);
                            } else {
                                showCacheStatus(CacheState.PLAYING);
                            }
                            startAndBindAudio(intent);
                        } else if (type == PlayerType.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekPosition);
                            audioCacheService.putInt(track.uri, seekPosition);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingFromCache()) {
                                showCacheStatus(CacheState.PLAYING);
                            } else {
                                showCacheStatus(CacheState.STREAMING);
                            }
                            startAndBindAudio(intent);
                        } else if (canStartDownload(track.uri)) {
                            // Download the track so it can be played later.
                            String uri = track.uri;
                            if (uri != null && uri.length() > 0) {
                                if (NetworkPolicy.isExternalStorageAvailable()) {
                                    // The current seek position is saved first so that playback
                                    // after the download resumes there. The arguments match those
                                    // of context menu item 11, whose intent fallback sets AUTOPLAY
                                    // true.
                                    audioCacheService.putInt(track.uri, getSeekPosition());
                                    boolean downloading = audioCacheService
                                            .startDownload(uri, false, true);
                                    if (!downloading)
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // The remote-track routes need the cache service to check or download the
                        // file, so nothing plays until it is bound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The surrounding buttons view gets the listener for
     * the opposite action, so tapping anywhere in it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when the cache is unbound. Otherwise it returns true for states outside
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, such as NONE, CANCELLED or ERROR.
     */
    private boolean canStartDownload(String uri) {
        if (audioCacheService != null) {
            CacheState cacheItemType = audioCacheService.getType(uri);
            return cacheItemType != CacheState.QUEUED &&
                    cacheItemType != CacheState.DOWNLOADING &&
                    cacheItemType != CacheState.DOWNLOADED &&
                    cacheItemType != CacheState.PLAYING;
        }
        return false;
    }

    /**
     * If the playlist has no item at index, nothing changes, including trackIndex. Otherwise
     * trackIndex is set first because getCurrentUri and the state helpers called below read it.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                trackIndex = index;
                String name = track.title;
                String description = track.description;
                String dateString = "";
                if (track.date != null && track.date.length() > 0) {
                    Date date = DateParser.parse(track.date);
                    Date now = new Date();
                    if (date != null) {
                        // Parsed dates show relative to now with minute resolution and
                        // abbreviations. A date DateParser cannot parse is shown as the raw
                        // string.
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = track.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(name);
                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Uses a 1-based position, so index 2 in a 10-item playlist passes 3 and 10 to
                    // the x_of_y string.
                    String trackDisplay = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackDisplay);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    if (description != null) {
                        textView.setText(description);
                    } else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // A null artist counts as empty, and heading, divider line and text are shown or
                // hidden together.
                String artistName = track.artist != null ? track.artist : "";
                if (artistName.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Cache status and any saved position are applied before the duration.
                // restoreCachedProgress only moves the seek bar for a positive stored value.
                updateCacheStatus(track.uri);
                restoreCachedProgress(track.uri);
                // track.duration is in seconds and the bar works in milliseconds. A duration of
                // 1800 gives a maximum of 1800000 and a total of formatSeconds(1800). A zero or
                // negative duration leaves the previous total and maximum in place.
                if (track.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(track.duration * 1000);
                }
                updateGoToTrackItem();
                updateDownloadMenuItems();
                // Applies the same per-state UI rules as the STATE_CHANGED broadcast, so a freshly
                // loaded track matches what the service is doing.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    PlaybackState state = audioService.getPlaybackState();
                    if (state == PlaybackState.Playing) {
                        syncPlaybackUi();
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));

                    } else if (state == PlaybackState.Preparing) {
                        // The buffering message appears only for a remote item that is not yet
                        // cached. Cached files start without it.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AnalyticsIds.getName(this, styleId)).append(")");
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whatever track or state it is in. Stop and
     * rewind use it.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null || playlist == null)
            return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns false when the cache is unbound. Only QUEUED and DOWNLOADING count as in progress.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean downloadInProgress = false;
        if (audioCacheService != null) {
            CacheState state = audioCacheService.getType(uri);
            downloadInProgress =
                    state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
        }
        return downloadInProgress;
    }

    /**
     * A null or empty uri never matches, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Also requires the service to be on this screen's trackIndex. It says nothing about whether
     * playback is actually running.
     */
    private boolean isCurrentTrackPlaying() {
        if (audioService == null || playlist == null)
            return false;
        return playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Marks the cache entry PAUSED before sending PAUSE, so the stored state matches what the next
     * status refresh will read.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
            if (currentTrack) {
                if (audioCacheService != null)
                    audioCacheService.putType(getCurrentUri(), CacheState.PAUSED);
                startService(new Intent("com.mivorio.dev245803.app709825.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Writes free text to the status line, replacing any cache-state label showShowCacheStatus
     * left there.
     */
    private void setStatusMessage(String message) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(message);
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Does nothing when the cache service is unbound. The status line then keeps whatever it
     * showed before.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null)
            showCacheStatus(audioCacheService.getType(uri));
    }

    /**
     * With a playlist present this reads the item at trackIndex. Without a playlist, or with no
     * item at trackIndex, the result is an empty string, which isCurrentFile never matches.
     */
    private String getCurrentUri() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * A stored position of 0 or less leaves the seek bar untouched. It is not reset to zero here.
     */
    private void restoreCachedProgress(String uri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getInt(uri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * The item is shown when the service is bound, a track is loaded, the playlist is the
     * service's, and the playlist's current index is not the displayed one. The menu is
     * invalidated only when visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean menuItemVisible = goToTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 &&
                    isPlaylistPlaying() && !(playlist != null && playlist
                    .getCurrentIndex() == trackIndex);
            if (menuItemVisible != shouldBeVisible) {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Compares each item's current visibility with the computed one and invalidates the menu at
     * most once, after all three have been checked.
     */
    private void updateDownloadMenuItems() {
        boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem track = playlist.getItem(trackIndex);
            // canDownload means a remote track not yet in the cache. Download needs it plus a
            // startable cache state, and cancel needs it plus DOWNLOADING.
            boolean canDownload = track != null && track.isRemote() &&
                    !audioCacheService.isCached(currentUri);
            if (downloadItem != null) {
                boolean menuItemVisible = downloadItem.isVisible();
                boolean shouldBeVisible = canDownload && canStartDownload(currentUri);
                if (menuItemVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean menuItemVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = canDownload &&
                        (audioCacheService != null && audioCacheService.getType(currentUri) == CacheState.DOWNLOADING);
                if (menuItemVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean menuItemVisible = deleteItem.isVisible();
                // Delete is offered only for a remote track that is already cached, the inverse of
                // canDownload.
                boolean shouldBeVisible = track != null && track.isRemote() && audioCacheService.isCached(currentUri);
                if (menuItemVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    menuChanged = true;
                }
            }
        } else {
            // With the cache unbound or no playlist, all three items are hidden, because none of
            // their actions could be checked.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }
        }
        if (menuChanged)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Clears only the current time and progress, not the total time or the bar maximum.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on each call. If the service is prepared on this track, it takes
     * duration and position from the service; otherwise it shows the cached position. It then
     * replaces the seek listener and updates the buttons. It does nothing until the service is
     * bound.
     */
    private void syncPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean currentTrack = playlist == null ? false
                    : playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            // If media is playing for the active track, update the seek bar
            if (audioService.isPrepared() && currentTrack) {
                // Replaces the seconds-based maximum set in loadTrack with the service's
                // millisecond duration.
                seekBar.setMax(audioService.getDuration());
                int offset = audioService.getPosition();
                if (offset > 0) {
                    seekBar.setProgress(offset);
                    setCurrentTimeText(TimeFormatter.formatMillis(offset));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // Update the total time view
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop only while playing. A paused track
                    // shows a fixed position.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // If media is not playing, so reset the seekbar position.
                AudioItem track = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && track != null) {
                    int offset = audioCacheService.getInt(track.uri);
                    if (offset > 0) {
                        // If a cached seek position for an audio track not playing
                        // is found, then set the seekbar current progress and
                        // current time view to display the cached position.
                        seekBar.setProgress(offset);
                        setCurrentTimeText(TimeFormatter.formatMillis(offset));
                    } else {
                        // Reset the seek bar and current time view since there is no cached
                        // position.
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // If the audio cache service not active or no current track, reset the seek
                    // bar progress.
                    seekBar.setProgress(0);
                }
            }
            // Implement an OnSeekBarChangeListener to describe how this app reacts to the user dragging seekbar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Respond to changes in the seekbar
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Skip to the appropriate position in the audio when the user drags the seekbar
                    if (fromUser && audioService != null) {
                        // A user drag seeks the service only when it is on this track. The label
                        // and cached position change in every case, so dragging an idle episode
                        // sets where its next play starts.
                        boolean currentTrack = playlist == null ? false
                                : playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (currentTrack)
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            // Store the seek position for the current item in the cache.
                            audioCacheService.putInt(getCurrentUri(), progress);
                        }
                    }
                }

                // Track when the user begins to use the seek bar
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Track when the user stops using the seek bar
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Shows pause only when the service is playing and on this track. Otherwise play is
            // shown.
            updatePlayPauseButtons(!audioService.isPlaying() ? false : currentTrack);
        }
    }

    /**
     * Stops the timer and leaves the time visible. The label must not stay hidden after the last
     * blink tick.
     */
    private void stopBlinking() {
        if (blinkController != null)
            blinkController.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Has no effect until currentTimeView has been looked up, which happens once some time text
     * has been set.
     */
    private void startBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Receives broadcasts from the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Accepts broadcasts only for the actions registered in onStart. Each one is checked
         * against the displayed track before the UI changes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action)) {
                String stringState = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
                int playerTypeInt = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");
                // A state change applies only when it comes from player type 2, the playlist's
                // current index is this screen's track and the broadcast item matches it. Any
                // other case resets this screen to idle.
                if (playerTypeInt == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.matches(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant. valueOf rejects any
                    // other string.
                    PlaybackState state = PlaybackState.valueOf(stringState);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        syncPlaybackUi();
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                    // After the per-state updates, the go-to-track item is recomputed only when
                    // playback starts.
                    if (state == PlaybackState.Playing)
                        updateGoToTrackItem();
                } else {
                    // Another episode or player took over, so the progress is cleared, play is
                    // shown and the time starts blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
                if (isCurrentFile(file)) {
                    // Both the seek bar and the cache store the new position, so it survives after
                    // the activity stops.
                    int position = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        // Store the seek position for this file in the cache.
                        audioCacheService.putInt(file, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not displayed here
            } else if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action)) {
                // A changed index reloads the screen on the new track. loadTrack leaves everything
                // as is when the playlist has no item at that index, for example -1 when the extra
                // is missing.
                int index = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", -1);
                if (index != trackIndex)
                    loadTrack(index);
            } else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action)) {
                // The error state is shown only while the service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    // Receives broadcasts from the AudioCacheService.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Each branch filters on the URI or cache file name, so events for other episodes or
         * caches are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                // Only a load of this screen's cache file refreshes the menus. Other cache files
                // are ignored.
                if (cacheName != null && cacheName.equals("Podcast28559_cache.dat")) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 &&
                        downloadUri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 &&
                        downloadUri.equals(getCurrentUri())) {
                    if (downloadProgressBar == null)
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgressBar != null)
                        downloadProgressBar.setVisibility(View.GONE);
                    updateDownloadMenuItems();
                    // With autoplay, the status becomes PLAYING and the cache entry is marked
                    // PLAYING. The position is stored too when the service is on this track. A
                    // PLAY intent without SEEK_TO then goes out.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        Intent serviceIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        showCacheStatus(CacheState.PLAYING);
                        int seekPosition = -1;
                        if (audioCacheService != null && playlist != null) {
                            // isCurrentTrackPlaying returns false when audioService is null, which
                            // keeps the next line from dereferencing a missing service.
                            if (isCurrentTrackPlaying())
                                seekPosition = audioService.getPosition();
                            if (seekPosition != -1) {
                                //Save the item, item type and position           
                                audioCacheService.putItem(downloadUri, seekPosition,
                                        CacheState.PLAYING);
                            } else {
                                audioCacheService.putType(downloadUri, CacheState.PLAYING);
                            }
                        }
                        serviceIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                        startAndBindAudio(serviceIntent);
                    } else {
                        showCacheStatus(CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            int seekPosition = -1;
                            // Takes the position from any bound service, whatever track it is
                            // playing, and stores it with DOWNLOADED.
                            if (audioService != null)
                                seekPosition = audioService.getPosition();
                            if (seekPosition != -1) {
                                //Save the item, item type and position           
                                audioCacheService.putItem(downloadUri, seekPosition,
                                        CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.putType(downloadUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0 &&
                        deletedUri.equals(getCurrentUri())) {
                    // Shows a deleted notice and, 4500 ms later, replaces it with the state
                    // derived from the service or cache at that moment and refreshes the menus.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getType(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getType(getCurrentUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast28559_Episode.this, context
                            .getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 &&
                        downloadUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
                if (downloadUri != null && downloadUri.length() > 0 &&
                        downloadUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                    // A non-empty error text from the broadcast is shown directly. Otherwise the
                    // generic ERROR label is shown.
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheStatus(CacheState.ERROR);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
                if (file != null && file.length() > 0 &&
                        file.equals(getCurrentUri())) {
                    String typeString = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATUS");
                    if (typeString != null) {
                        // The STATUS extra must name a CacheState constant, since valueOf rejects
                        // any other string.
                        CacheState state = CacheState.valueOf(typeString);
                        showCacheStatus(state);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 &&
                        downloadUri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra
                            ("com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows bytes of total and the bar tracks
                    // progress. The bar hides once progress reaches the maximum.
                    if (max > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progress, max,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same toProgressValue conversion, so the
                        // bar stays proportional even though ProgressBar only takes int values.
                        int progressAmount = TimeFormatter.toProgressValue(progress);
                        int maxAmount = TimeFormatter.toProgressValue(max);
                        if (downloadProgressBar == null)
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(maxAmount);
                            downloadProgressBar.setProgress(progressAmount);
                            downloadProgressBar.setVisibility(progressAmount < maxAmount ? View
                                    .VISIBLE : View.GONE);
                        }
                    } else {
                        // Without a total size, only the downloaded byte count is shown and the
                        // bar is left as is.
                        setStatusMessage(TimeFormatter.formatByteSize(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 &&
                        downloadUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheState.CANCELLED);
                    if (downloadProgressBar == null)
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgressBar != null)
                        downloadProgressBar.setVisibility(View.GONE);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0 &&
                        downloadUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra(
                            "com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheStatus(CacheState.ERROR);
                    if (downloadProgressBar == null)
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgressBar != null)
                        downloadProgressBar.setVisibility(View.GONE);
                    updateDownloadMenuItems();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the same string resource onCreate uses for the toolbar title.
        return getString(R.string.Podcast28559_activity_title);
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
        // Parent classes come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared themeHelper with the "material" key.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes the activity before passing the event to the default handling.
     */
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 match those added in onCreateContextMenu. Actions that need the cache service
     * fall back to a service intent when it is unbound, except cancel, which then does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Download and play: the direct call passes true as the last argument, and the intent
            // fallback sets AUTOPLAY true.
            case 11:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
                    startService(intent);
                }
                getActivityTitleForAnalytics();
                break;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                break;
            case 14:
                // Id 14 always streams, whatever the play-mode preference, while id 15 uses the
                // preferred playerType.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(playerType);
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (isCurrentTrackPlaying())
                    pausePlayback();
                break;
            case 17:
                // Stops the service whenever it holds this playlist, even if it is on another
                // track.
                if (isPlaylistPlaying())
                    startService(new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                break;
            case 18:
                // Rewinds the service and clears the cached position of the playlist's current
                // item, which can differ from the displayed one. The seek bar is reset only when
                // that item is displayed here.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            audioCacheService.putInt(track.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Wires the play, pause and composite buttons to both click listeners and the shared context
     * menu, then resolves the analytics id, restores trackIndex, loads the banner ad and applies
     * theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28559_activity_title);

        // Hook up the event listener for the play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // Hook up the event listener for the pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Register the same context menu for this composite button
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (styleId == -1) {
            styleId = AnalyticsIds.getId(this, "com.mivorio.dev245803.app709825.Podcast28559");
        }

        if (savedInstanceState != null) {
            // The restored index is reloaded here only if a playlist is already present. Otherwise
            // onStart loads it after fetching the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1)
                    loadTrack(trackIndex);
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                // If tracking data was not retrieved from saved instance state, then
                // try to get it from the Intent that created the activity.
                Intent intent = getIntent();
                if (intent != null) {
                    // Takes the index from the launching intent and refreshes the playlist from
                    // the manager before loading.
                    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast28559_PlaylistManager.getCurrentPlaylist();
                    loadTrack(newIndex);
                }
            }
        }

        // display an ad in the layout
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyIconColor(-1);
    }

    /**
     * Entries depend on whether the track is remote and uncached. That case offers download,
     * cancel and stream; otherwise play is offered. Pause, stop, rewind and delete follow the
     * current playback and cache state. Nothing beyond the header is added unless the cache
     * service is bound and a playlist is present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null && track.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
                    if (downloadEnabled && canStartDownload(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri()))
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    CacheState state;
                    // Streaming is offered only when the cache state shows no active stream,
                    // download, finished download or playback, for example NONE, QUEUED or
                    // CANCELLED.
                    boolean canStream = audioCacheService != null &&
                            (state = audioCacheService.getType(getCurrentUri())) != CacheState.STREAMING &&
                                    state != CacheState.DOWNLOADING &&
                                    state != CacheState.DOWNLOADED &&
                                    state != CacheState.PLAYING &&
                                    state != CacheState.PAUSED;
                    if (canStream)
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With audioService null, isCurrentTrackPlaying is false, so play is added
                        // and audioService is never dereferenced.
                        if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind is offered only when the seek bar has moved past zero.
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                if (audioCacheService.isCached(getCurrentUri()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to four items so that the refresh helpers can toggle their visibility later
     * without searching the menu again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing disabled the share item is removed entirely. With it enabled, the item is
        // forced into the toolbar with a share icon.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share option when sharing is disabled
            menu.removeItem(R.id.share);
        }
        // Ends with the base class's three-argument overload, which receives the inflater as well.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Switches to the manager's current playlist if there is one, then loads the requested index.
     * A missing TRACK_INDEX keeps the current track on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // This method is called when the activity currently exists and a new intent is requested. For example, when the user clicks
            // a playlist item, this method is hit and provides a way to change playlists and behave as though the activity was started
            // fresh with a new configuration.
            setIntent(intent);                       //As documented - this provides the intent for getIntent().
            Playlist freshPlaylist = Podcast28559_PlaylistManager.getCurrentPlaylist();
            if (freshPlaylist != null)
                playlist = freshPlaylist;
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1)
                loadTrack(newIndex);
        }
    }

    /**
     * Handles toolbar actions. Download, cancel, stop, rewind and delete mirror the context-menu
     * entries with the same checks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.share: {
                // Add support for sharing playback info
                String message = "";
                String activityTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean addedArtist = false;
                        boolean addedAlbum = false;
                        boolean addedDate = false;
                        if (artist != null && artist.length() > 0) {
                            addedArtist = true;
                        }
                        if (album != null && album.length() > 0) {
                            addedAlbum = true;
                        }
                        if (pubDate != null && pubDate.length() > 0 && DateParser.parse(pubDate) != null) {
                            addedDate = true;
                        }
                        // Builds "title (artist, album, date) uri" from whichever parts exist.
                        // With artist "A", no album and a parseable date, the text becomes "Ep (A,
                        // <date>) " followed by the URI. With only a date it becomes "Ep (<date>)
                        // ". A playlist without an item at trackIndex shares an empty message.
                        if (addedArtist || addedAlbum || addedDate) {
                            // Only do this if we have something to append
                            title = title + " (";
                            if (addedArtist) {
                                title += artist;
                                if (addedAlbum)
                                    title += ", " + album;
                                if (addedDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(
                                                this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (addedAlbum) {
                                title += album;
                                if (addedDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(
                                                this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            if (addedDate && !addedArtist && !addedAlbum) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null)
                                    title += DateUtils.formatDateTime(
                                            this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title += ")";
                        }
                        title += " ";
                        message = title + audioItem.uri;
                    }
                } else {
                    // Without a playlist, the shared text is just the activity title.
                    message = activityTitle;
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (isPlaylistPlaying())
                    startService(new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                handled = true;
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                handled = true;
                break;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track, or explains by toast why there is none.
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            audioCacheService.putInt(track.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                handled = true;
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
                    startService(intent);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isSamePlaylist && playlistIndex != -1 && playlistIndex != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        // Update the state of the download related menu items
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem track = playlist.getItem(trackIndex);
            boolean canDownload = track != null && track.isRemote() &&
                    !audioCacheService.isCached(currentUri);
            if (downloadItem != null)
                downloadItem.setVisible(canDownload && canStartDownload(currentUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUri));
            if (deleteItem != null)
                deleteItem.setVisible(canDownload && audioCacheService.isCached(getCurrentUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The track index is the only state saved. The playlist is fetched again from the manager
        // in onStart.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Order matters: the playlist and track are loaded before binding, so the connection callbacks
     * find trackIndex set. The final syncPlaybackUi does nothing until audioService is bound, so
     * the real sync arrives through onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast28559_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast28559_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // If tracking data was not retrieved from saved instance state, then
                // try to get it from the Intent that created the activity.
                Intent intent = getIntent();
                if (intent != null) {
                    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1)
                        loadTrack(newIndex);
                }
            }
        }
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding uses a START intent with BIND_AUTO_CREATE but does not start the service;
        // startAndBindAudio starts it when playback begins.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }
        // Register the audio service receiver
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only if the field is null. onStop
            // unregisters it and clears the field, so start and stop stay paired.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, intentFilter);
        }
        // Register the file downloader service receiver
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                registerAppReceiver(fileDownloaderReceiver, intentFilter);
        }
        // Register the audio cache service receiver
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                registerAppReceiver(audioCacheServiceReceiver, intentFilter);
        }
        syncPlaybackUi();
    }

    /**
     * Saves the cache file before unbinding, directly or by intent. It then unbinds both services,
     * unregisters all three receivers, and drops view references so they are looked up again on
     * the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the cached audio episode file positions and types to disk.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast28559_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", "Podcast28559_cache.dat");
            startService(intent);
        }

        // Unbind from the audio service and release all references
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        // Unbind from the audio cache service and release all references
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // If the receiver is registered, then unregister it
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // If the receiver is registered, then unregister it
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        // If the receiver is registered, then unregister it
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Clean up UI elements
        statusTextView = null;
        seekBar = null;
    }

    /**
     * A swatch colour of -1 leaves the panel backgrounds unchanged. The toolbar colour still goes
     * to applyIconColor, where -1 means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsPanel != null)
                musicControlsPanel.setBackgroundColor(toolbarSwatchColor);
            LinearLayout headerPanel = (LinearLayout) findViewById(R.id.episode_header);
            if (headerPanel != null)
                headerPanel.setBackgroundColor(toolbarSwatchColor);
        }
        applyIconColor(toolbarColor);
    }

    /**
     * Supplies the episode layout when the base activity asks for content.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
