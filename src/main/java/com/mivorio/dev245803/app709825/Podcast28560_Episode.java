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

import com.mivorio.dev245803.app709825.MivorioActivity.ParentChecker;
import com.mivorio.dev245803.app709825.AudioService.PlaybackState;
import com.mivorio.dev245803.app709825.CacheItem.CacheState;

import java.util.Date;

/**
 * Overrides the base activity's hooks for layout, toolbar colour and analytics titles, and marks
 * itself as a detail screen whose parent reachability is decided by the static ParentChecker.
 */
public class Podcast28560_Episode extends MivorioActivity {

    /**
     * Static and false as initialised. While it stays false, the download and download-and-play
     * context entries are never added, and onPrepareOptionsMenu hides the download,
     * cancel-download and delete options items. Because it is static, any value set here would
     * apply to every instance of this class in the process.
     */
    private static boolean allowDownload = false;
    /**
     * Static, so one checker serves every instance; isParentReachable hands it this activity
     * together with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Ids of the context-menu entries. onCreateContextMenu adds them through addMenuItem and
     * onContextItemSelected switches on them, so the nine values must stay distinct from one
     * another; their numeric order has no effect in this class.
     */
    private static final int PLAY = 15;
    private static final int STREAM = 14;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int DELETE = 19;
    private static final int PAUSE = 16;
    /**
     * Title text colour reported with the toolbar swatch; onToolbarSwatchReady writes it and uses
     * it there as the background of the controls and header layouts.
     */
    private int toolbarColor;
    /**
     * -1 means not looked up yet. onCreate resolves it once through AnalyticsIds, and showTrack
     * later uses it to build a screen name for analytics.
     */
    int podcastId = -1;
    /**
     * Stays -1 until showTrack accepts an index that names an existing item. It is saved under
     * "Track" in the instance state and compared with the service's currentTrackIndex to decide
     * whether this screen shows the track being played.
     */
    private int trackIndex = -1; // index of track that is currently displayed
    /**
     * Flipped by positionBlinker on each tick, with the value before the flip deciding visibility,
     * so consecutive ticks alternate the current-time text between shown and hidden.
     */
    private boolean blinkVisible;
    private boolean shareEnabled = false;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Mode that the play button and the PLAY entry pass to startPlayback; it stays STREAM until
     * onStart reads the user's default from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Used only to restore the status text 4.5 seconds after a DELETED cache broadcast for the
     * shown file.
     */
    private final Handler handler = new Handler();
    /**
     * Tint used until applyTint resolves one; applyTint keeps the previous value when neither a
     * swatch colour nor a toolbar theme is available.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * These four references are taken in onCreateOptionsMenu, so they are null until the menu is
     * inflated, and every method that touches them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by the receivers. It is shown while a download with a known size is in
     * progress and hidden on completion, cancel or error.
     */
    private ProgressBar downloadProgress;
    /**
     * A single instance of each listener is kept so that updateControls can swap the button area's
     * click handler between play and pause without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * audioBound turns true in onServiceConnected. audioBindRequested is set before bindService so
     * that onStart does not issue a second bind while the first is pending. onStop unbinds when
     * either flag is set and then clears both.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Besides recording the service, this connection reconciles playlists, because the service may
     * already hold a list when this activity binds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null check below covers a
            // reference that yields nothing, in which case the activity stays unbound and nothing
            // else here runs.
            ServiceBinder sBinder = (ServiceBinder) service;
            audioService = (AudioService) sBinder.serviceRef.get();
            if (audioService != null) {
                audioBound = true;
                // Synced first so the seek bar and controls reflect the service before the
                // playlist checks. If the service is not on the shown track, this only restores
                // the position saved in the cache.
                syncWithService();
                if (playlist != null) {
                    Playlist serviceListValue = audioService.getPlaylist();
                    // If the service has a playlist, see if it is the same one
                    if (serviceListValue != null && serviceListValue.size() != 0) {
                        // If it is, use the service's copy locally
                        if (playlist.isSameAs(serviceListValue)) {
                            // Taking the service's list means later checks on playlist, such as
                            // getCurrentIndex and getCurrentItem below, read the list the service
                            // was given rather than the local one.
                            playlist = serviceListValue;
                        } else {
                            // Playlist has been changed, if nothing is being played, set
                            // this playlist
                            // to be the new playlist
                            if (serviceListValue.playbackState != AudioService.PlaybackState.Preparing &&
                                    serviceListValue.playbackState != AudioService.PlaybackState.Playing &&
                                    serviceListValue.playbackState != AudioService.PlaybackState.Paused) {
                                // The list is replaced only when the service is not preparing,
                                // playing or paused, so a track already running from another list
                                // keeps going. playerType is set to 2 alongside, the same value
                                // this activity sends as the PLAYER_TYPE extra.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        // The service holds no list or an empty one, so this list is handed over
                        // unconditionally, again with player type 2.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidating makes onPrepareOptionsMenu run again now that the service is
                    // known, so the go-to-current-track item can be shown or hidden correctly.
                    supportInvalidateOptionsMenu();
                    // When the service is paused on the very track shown here, any blinking is
                    // stopped so the paused position stays steady on screen.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                            audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && (item.matches(audioService.getCurrentItem()))) {
                            stopBlinking();
                        }
                    }
                } else {
                    // With no local list yet, the service's list is adopted only when it is
                    // non-empty, was set with player type 2, and its recorded className belongs to
                    // this class.
                    Playlist serviceListValue = audioService.getPlaylist();
                    if (serviceListValue != null && serviceListValue.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        String className1 = getClass().getName();
                        String className2 = serviceListValue.className;
                        // A match is either the exact class name or a name that contains the
                        // recorded one; for example, a recorded "Podcast28560_Episode" matches
                        // this class's fully qualified name. After a match, the service's current
                        // index becomes the shown track.
                        if (className1.equals(className2) || className1.contains(serviceListValue.className)) {
                            playlist = serviceListValue;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
            audioService = null;
        }
    };
    private boolean cacheBound; // flag indicating whether to disconnect from service
    /**
     * Set before bindService in onStart so that a pending bind is not repeated; it is cleared
     * together with cacheBound in onStop after unbinding.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder sBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) sBinder.serviceRef.get();
            // cacheBound is set even when the reference yields no service. In that case the rest
            // of the handler is skipped, but onStop still unbinds.
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects the same cache file name that onStop saves and that the LOADED broadcast
                // handler checks for.
                audioCacheService.selectCache("Podcast28560_cache.dat");
                if (playlist != null) {
                    // A null item skips the status and position restore; the options menu is still
                    // refreshed because a playlist exists.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // Only load the cached seek position if this track is not
                        // the one currently playing
                        if (audioService == null) {
                            updateProgressFromCache(item.uri);
                        } else {
                            // Since the service is not null, that means that there
                            // is a service
                            // bound to this activity. But that doesn't mean that
                            // the service is actually
                            // playing. It can be paused. But if the active
                            // playlist is the same as the displayed playlist
                            // and the service track is the same as this track, we
                            // know that
                            // the activity and service are synced.
                            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                            if (!isCurrentTrack) {
                                // This isn't the current track so reset things
                                updateProgressFromCache(item.uri);
                            }
                        }
                    }
                    refreshOptionsMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Blink timer for the current-time text. Each run toggles the text's visibility through
     * blinkVisible, and startBlinking and stopBlinking control it; runs before the text view has
     * been looked up change nothing.
     */
    private BlinkTimer positionBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service about once per second. It copies the position into the seek bar and time
     * text only when the service is on this playlist and this track, then re-posts itself on the
     * seek bar only if the service is still playing, so pausing or stopping ends the loop until
     * syncWithService posts it again.
     */
    private Runnable positionUpdater = new Runnable() {

        @Override
        public final void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrack) {
                    int pos = audioService.getPosition();
                    // A position of zero or less is shown as an empty bar and 0:00 instead of
                    // being formatted.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Keep updating every 1000 ms while the player is playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };
    /**
     * Each receiver field is null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters and clears it, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Lazy lookup. onStop clears seekBar, so after a restart the view is found again on first use.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the current cache state for the given URI, or the fallback if no cache state is available.
     */
    private CacheState resolveCacheState(String uri, CacheState fallback) {
        // A null cache service is treated like NONE. For example, with fallback PLAYING, a file in
        // state DOWNLOADED shows DOWNLOADED, while a file whose type is NONE shows PLAYING.
        CacheState type = (audioCacheService != null) ? audioCacheService.getType(uri) : CacheState.NONE;
        return (type == CacheState.NONE) ? fallback : type;
    }

    /**
     * A tint of -1 means the caller has no colour. onCreate passes -1 to use the colour of the
     * toolbar_theme style, and onToolbarSwatchReady passes the swatch colour, which is used
     * directly. If the theme attribute resolves to 0, tintColor keeps its previous value.
     */
    private void applyTint(int tint) {
        if (tint == -1) {
            // No tint provided from toolbar, use the toolbar_theme instead
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, themeId));
            }
        } else {
            tintColor = tint;
        }
        // The resolved tint recolours the play and pause icons through SRC_IN, which keeps their
        // shape and replaces their colour, and also the time, status, track and date texts; views
        // missing from the layout are skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(tintColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(tintColor);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(tintColor);
        }
        // Set the text color of the track
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }
        // Set the text color of the date
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    /**
     * The service is started before binding so that it keeps running after onStop unbinds. If the
     * activity is already bound, onServiceConnected will not fire again, so syncWithService is
     * called directly to reflect the new request.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    /**
     * Adds an entry only if its id is not already in the menu, so a repeated id never produces two
     * entries. Order 0 is passed for every entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows the label its CacheState
     * supplies for this context.
     */
    private void updateStatusText(CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((cacheState == CacheState.STOPPED) || (cacheState == CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Does nothing unless a playlist is loaded and trackIndex is valid. Local and asset items, and
     * remote items already cached, are played through a PLAY intent. An uncached remote item
     * streams when STREAM is preferred and otherwise starts a download if its cache state allows
     * it. Without a bound cache service, a remote item only gets a toast.
     */
    private void startPlayback(PlayerType preferredMode) {
        // Start by making sure the loaded playlist is valid
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // It is so send it to the server - it may be null if the service was not bound yet
            if (audioService != null) {
                // Handing the playlist over first makes the TRACK_INDEX extra refer to this list.
                // When the service is not bound yet, the intent still starts it, and
                // onServiceConnected reconciles the lists once the bind completes.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                // Make sure the service is started in an active state
                audioService.setUseCache(true);
            }
            // Get the item within the playlist at the specified position (which should have been validated before this method
            // was called)
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocal() || item.isAsset()) {
                    // Local file so set mode to play and start playing
                    Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                    // Seek bar progress is in milliseconds, because showTrack sets its maximum to
                    // the duration in seconds times 1000. For example, progress 90000 makes the
                    // service start 90 seconds in, and the same value is stored as the file's
                    // saved position.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
                    // Save the position
                    if (audioCacheService != null) {
                        audioCacheService.putInt(item.uri, seekTo);
                    }
                    // Showing status text to indicate playing
                    updateStatusText(CacheState.PLAYING);
                    // Start the service
                    startAndBindAudio(intent);
                } else if (item.isRemote()) {
                    // Remote file, start playing in the best mode available
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
                            // Save the position
                            audioCacheService.putInt(item.uri, seekTo);
                            // A cached file that the service is already streaming keeps the
                            // STREAMING label rather than PLAYING.
                            if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming())) {
                                updateStatusText(CacheState.STREAMING);
                            } else {
                                updateStatusText(CacheState.PLAYING);
                            }
                            startAndBindAudio(intent);
                        } else if (preferredMode == PlayerType.STREAM) {
                            // For an uncached remote item with STREAM preferred, the same PLAY
                            // intent is sent. The label is PLAYING only if the service already
                            // plays this file from the cache; otherwise it is STREAMING.
                            Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
                            // Save the position
                            audioCacheService.putInt(item.uri, seekTo);
                            if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingFromCache())) {
                                updateStatusText(CacheState.PLAYING);
                            } else {
                                updateStatusText(CacheState.STREAMING);
                            }
                            startAndBindAudio(intent);
                        } else if (isDownloadable(item.uri)) {
                            // The item is neither cached nor to be streamed. The seek position is
                            // stored so playback can resume there, and the cache service is asked
                            // to download with the same arguments the download-and-play menu entry
                            // uses; a false result means the download did not start.
                            String sourceUri = item.uri;
                            if ((sourceUri != null) && (sourceUri.length() > 0)) {
                                // Downloads need external storage; without it only a toast is
                                // shown and no position is saved.
                                if (NetworkPolicy.isExternalStorageAvailable()) {
                                    audioCacheService.putInt(item.uri, getSeekPosition());
                                    // Need to make sure the file starts downloading
                                    if (!audioCacheService.startDownload(sourceUri, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote playback relies on the cache service to choose between cached,
                        // streamed and downloaded playback, so without it nothing is started.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and points the surrounding button area at
     * the matching listener. The views are looked up once and kept in fields.
     */
    private void updateControls(boolean isPlaying) {
        // Look through the hierarchy to find the play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            // Clicking the button area pauses while playing and plays otherwise
                buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service. Otherwise it is true unless the file is queued, downloading,
     * downloaded or playing; for example, a CANCELLED or ERROR file can be downloaded again.
     */
    private boolean isDownloadable(String uri) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getType(uri);
            if ((status != CacheState.QUEUED) && (status != CacheState.DOWNLOADING) && (status != CacheState.DOWNLOADED) &&
                    (status != CacheState.PLAYING)) {
                downloadable = true;
            }
        }
        return downloadable;
    }

    /**
     * False without a cache service, and also false for files that are streaming, downloading,
     * downloaded, playing or paused, so a queued file still offers streaming.
     */
    private boolean isStreamable(String uri) {
        boolean streamable = false;
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getType(uri);
            if ((status != CacheState.STREAMING) && (status != CacheState.DOWNLOADING) && (status != CacheState.DOWNLOADED) &&
                    (status != CacheState.PLAYING) && (status != CacheState.PAUSED)) {
                streamable = true;
            }
        }
        return streamable;
    }

    /**
     * Adopts selectedTrack only when the playlist has an item there; otherwise trackIndex and the
     * screen stay unchanged. After filling the text fields, it restores the cache status and saved
     * position, sets the duration, refreshes both menus and mirrors the service's playback state.
     */
    private void showTrack(int selectedTrack) {
        if (playlist != null) {
            // Retrieve the audio item
            AudioItem item = playlist.getItem(selectedTrack);
            if (item != null) {
                trackIndex = selectedTrack;
                String name = item.title;
                String desc = item.description;
                String formattedDate = "";
                // Dates that DateParser understands are shown relative to now at minute resolution
                // with abbreviated units, so a two-hour-old episode reads as a relative phrase
                // rather than a calendar date; an unparseable string is shown as it is.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        formattedDate = item.date;
                    }
                }
                TextView label = (TextView) findViewById(R.id.title_text);
                if (label != null) {
                    label.setText(name);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The index is shown 1-based: trackIndex 0 in a 12-item playlist is formatted
                    // with 1 and 12.
                    String trackAndSize = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackAndSize);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                // The date row is hidden when the item has no date text.
                if ((formattedDate != null) && (formattedDate.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(formattedDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descLabel = (TextView) findViewById(R.id.description_text);
                if (descLabel != null) {
                    // Use the item's description, or the no-description text if it has none
                    if (desc != null) {
                        descLabel.setText(desc);
                    } else {
                        descLabel.setText(getString(R.string.no_description));
                    }
                }
                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View artistDivider = findViewById(R.id.artist_line);
                TextView artistTextField = (TextView) findViewById(R.id.artist_text);
                // A null or empty artist hides the heading, divider and value together; otherwise
                // all three are shown.
                String artistText = item.artist != null ? item.artist : "";
                if (artistText.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistTextField != null) {
                        artistTextField.setText(artistText);
                        artistTextField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistTextField != null) {
                        artistTextField.setVisibility(View.GONE);
                    }
                }
                // Status comes first, then the position saved in the cache, which is applied only
                // when it is positive.
                refreshCacheStatus(item.uri);
                updateProgressFromCache(item.uri);
                // The duration is in seconds while the bar works in milliseconds, so 245 seconds
                // gives a maximum of 245000. A duration of 0 leaves both the total text and the
                // maximum as they were.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // updateMenuItemVisibility handles the go-to-current-track item, and
                // refreshOptionsMenu handles the download, cancel and delete items.
                updateMenuItemVisibility();
                refreshOptionsMenu();
                if (audioService != null) {
                    // Reflect the service's playback state in the controls
                    boolean isPlaying = audioService.isPlaying();
                    // The controls follow the service's playing flag as reported, and the state
                    // cases below set blinking and status text.
                    updateControls(isPlaying);
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    // Playing, Stopped and Preparing start the time blink, while Paused stops it.
                    // For Playing and Stopped, a more specific cache state such as DOWNLOADED
                    // takes precedence over the generic label.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        // This is playing so sync it
                        syncWithService();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // Buffering is shown only for a remote item that the cache does not hold,
                        // or for any remote item when the cache service is unbound.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem preparingItem = playlist.getItem(trackIndex);
                            if ((preparingItem != null) && (preparingItem.isRemote())) {
                                if ((audioCacheService == null) || !audioCacheService.isCached(preparingItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                String currentScreen = "Podcast (" + AnalyticsIds.getName(this, podcastId) + ")";
            }
        }
    }

    /**
     * True when the service holds this playlist, whichever track it is on; isCurrentTrackActive
     * adds the check that the service's track is the one shown.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Queued counts as downloading, so the cancel entry is offered before the transfer itself
     * begins.
     */
    private boolean isDownloading(String uri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheState type = audioCacheService.getType(uri);
            if ((type == CacheState.QUEUED) || (type == CacheState.DOWNLOADING)) {
                downloading = true;
            }
        }
        return downloading;
    }

    private boolean isCurrentTrackActive() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * A null or empty uri never counts as the current file.
     */
    private boolean isCurrentFile(String uri) {
        return (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentFile()));
    }

    /**
     * Pauses only when the service is on this playlist and this track. The file is marked PAUSED
     * in the cache before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        // If the player exists and there is a valid playlist
        if (audioService != null && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.putType(getCurrentFile(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns the seek bar progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Does nothing without a cache service, so the status line keeps its last text until the
     * service connects.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            updateStatusText(audioCacheService.getType(uri));
        }
    }

    /**
     * Returns "" when there is no playlist, or when trackIndex does not name an existing item.
     */
    private String getCurrentFile() {
        String fileValue = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            fileValue = (item != null) ? item.uri : "";
        }
        return fileValue;
    }

    /**
     * Only positive positions are applied; a stored 0 leaves the bar and time text as they are.
     * For example, a stored 125000 sets progress 125000 and formats it as the current time.
     */
    private void updateProgressFromCache(String uri) {
        // Get the seek position
        if (audioCacheService != null) {
            int position = audioCacheService.getInt(uri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    /**
     * Visible only when the service is bound, a track is shown, the service holds this playlist
     * and the playlist's current index differs from the shown track. The menu is invalidated only
     * when the visibility actually changes.
     */
    private void updateMenuItemVisibility() {
        // Update the goto current track item only if it is not already
        // visible/invisible
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            // Only show this if there is a playlist, and the requested track
            // does not match the currently playing track of the same playlist
            boolean visible = (audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && !((((playlist != null) && (playlist.getCurrentIndex() == trackIndex))));
            if (wasVisible != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the shown file's cache state and
     * invalidates the menu once, only if at least one visibility changed. Download needs a remote,
     * uncached, downloadable file; cancel needs exactly DOWNLOADING, so a QUEUED file shows
     * neither here; delete needs a remote cached file.
     */
    private void refreshOptionsMenu() {
        // Download items only apply to remote tracks that are not cached yet
        if ((audioCacheService != null) && (playlist != null)) {
            boolean isDirty = false;
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isStreamable = (currentItem != null) && currentItem.isRemote() && !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                boolean downloadVisible = downloadItem.isVisible();
                boolean showDownload = isStreamable && isDownloadable(currentFile);
                if (downloadVisible != showDownload) {
                    downloadItem.setVisible(showDownload);
                    isDirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelVisible = cancelDownloadItem.isVisible();
                boolean showCancel = isStreamable &&
                        ((audioCacheService != null) && (audioCacheService.getType(currentFile) == CacheState.DOWNLOADING));
                if (cancelVisible != showCancel) {
                    cancelDownloadItem.setVisible(showCancel);
                    isDirty = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                boolean showDelete = (currentItem != null) && currentItem.isRemote() && audioCacheService.isCached(currentFile);
                if (deleteVisible != showDelete) {
                    deleteItem.setVisible(showDelete);
                    isDirty = true;
                }
            }
            if (isDirty) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // There is no playlist or no audio cache service, so hide all items
            boolean isDirty = false;
            // Without a cache service or playlist, each item is hidden, and again the menu is
            // invalidated only when something was visible.
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                isDirty = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                isDirty = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                isDirty = true;
            }
            if (isDirty) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Puts the bar at 0 and the time at 0:00. It is used when playback stops or when a state
     * change concerns another track.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Brings the seek bar in line with the service. If the service is prepared on this track, the
     * bar takes the service's duration and position, both in milliseconds, and polling starts when
     * it plays; otherwise the bar shows the position saved in the cache. It then installs the drag
     * listener and sets the play/pause controls, and it does nothing while the service is unbound.
     */
    private void syncWithService() {
        // Look up the seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Sanity check - make sure seekbar and the service exist
        if ((seekBar != null) && (audioService != null)) {
            // See if the currently playing file matches the one being shown in this activity
            boolean isCurrentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
                    (audioService.currentTrackIndex == trackIndex);
            // If the service is loaded, make sure it is timing itself so it can update the seekbar
            if ((audioService.isPrepared() && isCurrentTrack)) {
                // Get the progress from the service if it is ready
                seekBar.setMax(audioService.getDuration());
                // Set the current song position
                int position = audioService.getPosition();
                // A position of zero or less is shown as an empty bar and 0:00.
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // The total time here comes from the service in milliseconds and replaces the
                // seconds-based value that showTrack displayed.
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // positionUpdater re-posts itself while playing, so a single post here is enough
                // to start the per-second updates.
                if (audioService.isPlaying()) {
                    // Make sure to start the timer in case the service is already
                    // playing
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                // Get the playlist item
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (item != null)) {
                    // Restore the seek position saved in the cache, if there is one
                    int cachedPosition = audioCacheService.getInt(item.uri);
                    if (cachedPosition > 0) {
                        seekBar.setProgress(cachedPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(cachedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                } else {
                    // Without a cache service or item, only the bar is reset; the time text keeps
                    // whatever it showed.
                    seekBar.setProgress(0);
                }
            }
            // Add a listener to update the song position display when the user drags the seekbar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                    // Only user drags count, so the setProgress calls elsewhere never seek the
                    // service. The time text and cached position follow the drag even when the
                    // service is on another track, so the next play of this track starts from the
                    // dragged point.
                    if (fromUser && (audioService != null)) {
                        boolean seekAllowed = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
                        // Make sure to update the audio player seek position (but only if the service is for this playlist)
                        if (seekAllowed) {
                            audioService.seekTo(position);
                        }
                        // Make sure the position is displayed, even if the audio
                        // player was already paused
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                        // Make sure to save the position to the file's cache
                        // information
                        if (audioCacheService != null) {
                            audioCacheService.putInt(getCurrentFile(), position);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                    // Do nothing
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                    // Do nothing
                }
            });
            // The pause button shows only while the service plays this very track; otherwise play
            // is offered.
            updateControls(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * The text is forced visible after stopping so it cannot stay hidden if the blink stopped
     * mid-cycle.
     */
    private void stopBlinking() {
        if (positionBlinker != null)
            positionBlinker.stop();
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts only once the time text has been looked up; before that, no blink runs.
     */
    private void startBlinking() {
        if ((positionBlinker != null) && (currentTimeText != null)) {
            positionBlinker.start();
            currentTimeText.setVisibility((View.VISIBLE));
        }
    }

    /**
     * Title string used for analytics; the same resource names the toolbar in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28560_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent activities come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish is called before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Dispatches context-menu ids. PLAY uses the preferred mode and STREAM forces streaming.
     * PAUSE, STOP and REWIND act only when the service holds this playlist, and PAUSE also needs
     * this track. Download and delete go straight to the cache service when it is bound and
     * otherwise through an intent carrying the file uri; cancel has no intent fallback, so it does
     * nothing while the cache service is unbound. Unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case PLAY:
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                break;
            case STREAM:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case PAUSE:
                // If the player exists and there is a valid playlist
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            case STOP:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            // Rewinding seeks the service to 0 and stores 0 for the playlist's current item, which
            // is the track being played; the seek bar is reset only if that track is the one
            // shown.
            case REWIND:
                if (isPlaylistActive()) {
                    // Seek to the beginning of the track
                    audioService.seekTo(0);
                    // Make sure to save the seek position to the cache
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }
                    // Rewind the progress too, if the current track is visible
                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            // The AUTOPLAY extra is false here and true for DOWNLOAD_AND_PLAY, matching the last
            // argument of the direct startDownload call in each case.
            case DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, false);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                break;
            case DOWNLOAD_AND_PLAY:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, true);
                } else {
                    // Requests download and auto-play
                    Intent cacheIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
                    startService(cacheIntent);
                }
                getActivityTitleForAnalytics();
                break;
            case CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            case DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Wires the play, pause and button-area views to their click listeners and registers them for
     * the context menu, so a long press opens the playback menu. A saved trackIndex is restored,
     * but showTrack runs here only when a playlist is already loaded; otherwise onStart shows that
     * index.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28560_activity_title);

        // Look up the play button, if one is used
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        // Look up the pause button, if one is used
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }
        // Looked up only while still unset, so an id assigned earlier is kept.
        if (podcastId == -1) {
            podcastId = AnalyticsIds.getId(this, "com.mivorio.dev245803.app709825.Podcast28560");
        }
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        // If no track was restored, take it from the intent
        if (playlist != null && trackIndex == -1) {
            // Falls back to the TRACK_INDEX extra, which is -1 when absent, and reloads the latest
            // playlist before showing that index.
            Intent intent = getIntent();
            if (intent != null) {
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // Load the current list
                playlist = Podcast28560_PlaylistManager.getLastPlaylist();
                showTrack(newIndex);
            }
        }
        // Show ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, adLayout);
        // Let the volume controls control the music stream regardless of what is
        // currently playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 selects the theme's tint until onToolbarSwatchReady supplies the swatch colour.
        applyTint(-1);
    }

    /**
     * Builds the playback menu for the shown track, and nothing beyond the header is added until
     * both a cache service and a playlist are present. Remote uncached items get download, cancel,
     * stream, pause and stop entries according to cache and playback state; local or cached items
     * get play, pause and stop. Rewind appears once the bar is past 0, and delete appears once the
     * file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Make sure the cache service is valid and there is a valid playlist
            if ((audioCacheService != null) && (playlist != null)) {
                // If an item is valid and it is remote and it not in the
                // cache, show the download and stream items
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
                    // While allowDownload is false, neither download entry is added.
                    if (allowDownload && isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isDownloading(getCurrentFile())) {
                        addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }
                    if (isStreamable(getCurrentFile())) {
                        addMenuItem(menu, STREAM, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying())) {
                        addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for a playing or paused track, and pause only for a playing
                    // one.
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying())) {
                            addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // audioService is null here, so isCurrentTrackActive is false and the ||
                        // short-circuits before the service is touched; PLAY is therefore always
                        // added in this branch.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Progress is in milliseconds, so any position above 0 offers rewind.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, REWIND, R.string.audio_context_menu_rewind);
                }
                // Delete is offered for any cached file, local or remote, whereas the options menu
                // shows delete only for a remote item.
                if (audioCacheService.isCached(getCurrentFile())) {
                    addMenuItem(menu, DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Keeps references to the four managed items for later visibility changes. With shareEnabled
     * false, as initialised, the share item is removed; otherwise it is shown as an action with
     * the share icon.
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
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, including the TRACK_INDEX lookup in onStart,
            // see this intent.
            setIntent(intent);
            Playlist newPlaylist = Podcast28560_PlaylistManager.getLastPlaylist();
            // A null latest playlist keeps the current one, and an intent without a track index
            // leaves the shown track unchanged.
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.share:
                // Request to send a share intent..but send text first
                String shareMessage = "";
                // The activity title becomes the share text only when there is no playlist; with a
                // playlist but no item at trackIndex, the text stays empty.
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        String name = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String pubDate = item1.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        // A date counts only if DateParser accepts it, so an unparseable date is
                        // left out rather than shared raw.
                        boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0) && (DateParser.parse(pubDate) != null);
                        // Builds text such as "Title (Artist, Album) uri". A date that fails to
                        // parse is left out.
                        if (hasArtist || hasAlbum || hasPubDate) {
                            // The parts are joined by ", ". For example, title "Ep 5" with artist
                            // "Host", no album and a parseable date gives "Ep 5 (Host,
                            // <abbreviated date>)", while title "Ep 5" with only an album gives
                            // "Ep 5 (Album)".
                            name = name + " (";
                            if (hasArtist) {
                                name = name + artist;
                                if (hasAlbum) {
                                    name = name + ", " + album;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        name = name + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                name = name + album;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        name = name + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    name = name + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            name = name + ")";
                        }
                        // The episode uri follows after a space, and the whole text is wrapped by
                        // the listening_to string before sending.
                        shareMessage = name + " " + item1.uri;
                    }
                } else {
                    shareMessage = title;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMessage));
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    // Seek to the beginning of the track
                    audioService.seekTo(0);
                    // Make sure to save the seek position to the cache
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.putInt(currentItem.uri, 0);
                        }
                    }
                    // Rewind the progress too, if the current track is visible
                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                handled = true;
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false, false);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFile());
                    cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                handled = true;
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                handled = true;
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFile());
                    startService(cacheIntent);
                }
                handled = true;
                break;
            // Shows the playlist's current track; -1 means the playlist has none, which gets a
            // toast.
            case R.id.goto_current_track:
                // Go to the current track if there's a valid playlist
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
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

    /**
     * Recomputed each time the menu is prepared, so it overrides what updateMenuItemVisibility and
     * refreshOptionsMenu set earlier. Unlike refreshOptionsMenu, the download items here also
     * require allowDownload, and cancel is shown for QUEUED as well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the go-to-current-track item only when another track of this
        // playlist is the current one in the service
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // For example, with the service on this playlist at index 3, showing index 5 makes
                // the item visible, while showing index 3 hides it.
                boolean showGoto = isPlaylistLoaded && (currentIndex != -1) && (currentIndex != trackIndex);
                gotoCurrentTrackItem.setVisible(showGoto);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download items only apply to remote tracks that are not cached yet
        if (allowDownload && (audioCacheService != null) && (playlist != null)) {
            // With allowDownload true, a remote uncached file offers download when downloadable
            // and cancel when queued or downloading, and a remote cached file offers delete.
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean showDownload = (currentItem != null) && currentItem.isRemote() &&
                    !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(showDownload && (isDownloadable(currentFile)));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownload && isDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((currentItem != null) && currentItem.isRemote() && audioCacheService.isCached(currentFile));
            }
        } else {
            // There is no playlist or no audio cache service, so hide all items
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

    /**
     * Only the track index is saved; the playlist is reloaded from the playlist manager in
     * onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist if none is held and shows the restored or intent-supplied track. It then
     * reads the default play mode, starts binding both services and registers the receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // If there is no playlist loaded yet, load it from the playlist manager
        if (playlist == null) {
            playlist = Podcast28560_PlaylistManager.getLastPlaylist();
            playlist = Podcast28560_PlaylistManager.getLastPlaylist();
        }
        if (playlist != null) {
            // There is a playlist
            if (trackIndex != -1) {
                // a track has been selected, so see if it needs to be shown
                showTrack(trackIndex);
            } else {
                // See if the trackindex was loaded from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    // The intent is consulted only when no track was restored, so a saved index
                    // wins over the intent's.
                    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1) {
                        showTrack(newIndex);
                    }
                }
            }
        }
        // Read on every start, so a change made in the preferences screen applies on return here.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the audio service
        if (!audioBound) {
            if (!audioBindRequested) {
                audioBindRequested = true;
                // The START action with player type 2 is used only for binding here; bindService
                // with BIND_AUTO_CREATE creates the service if needed without calling
                // startService.
                Intent audioIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null,
                        getApplicationContext(), AudioService.class);
                audioIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;
                Intent cacheIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null,
                        getApplicationContext(), AudioCacheService.class);
                bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Register broadcast receivers for audio status changes only if they have not been registered already
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Binding completes asynchronously and onStop clears audioService, so the service is
        // normally still null here and this call does nothing; onServiceConnected repeats the sync
        // once connected.
        syncWithService();
    }

    /**
     * Saves the cache under the file name chosen in the cache connection, through the bound
     * service or, if it is unbound, a SAVE_CACHE intent. It then unbinds both services,
     * unregisters the receivers and drops the cached views so they are looked up anew after a
     * restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast28560_cache.dat");
        } else {
            Intent cacheIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", "Podcast28560_cache.dat");
            startService(cacheIntent);
        }
        // Disconnect from the audio service (but only if a connection was requested or made previously)
        if (audioBound || audioBindRequested) {
            // audioService is cleared here because onServiceDisconnected is not called for a
            // deliberate unbind.
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        // Disconnect from the cache service (but only if a connection was requested or made previously)
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Unregister broadcast listeners, if they were registered before
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Free references to avoid possible leaks
        statusText = null;
        seekBar = null;
    }

    /**
     * A titleTextColor of -1 leaves the layouts' backgrounds unchanged; otherwise that colour
     * becomes the background of the controls and header. The swatch colour then tints the
     * controls, and a swatch of -1 falls back to the theme tint in applyTint.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int swatchRgb) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(swatchRgb);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Handles playback broadcasts. STATE_CHANGED updates controls, blinking and status only when
     * it reports player type 2 and the playlist's current item, and that item is the one shown;
     * any other state change resets the bar, shows play and starts blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action)) {
                // Get the current playback state and update the button accordingly
                String stateValue = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");
                // If the player type is not audio, then this activity is irrelevant so no need to update anything here
                // Also update only if the displayed track is the same as the track that is now playing
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex
                        && currentItem.matches(playlist.getCurrentItem())) {
                    // The STATE extra must be the name of a PlaybackState constant, because
                    // valueOf accepts nothing else.
                    boolean isPlaying = PlaybackState.valueOf(stateValue) == PlaybackState.Playing;
                    updateControls(isPlaying);
                    if (PlaybackState.valueOf(stateValue) == PlaybackState.Playing) {
                        syncWithService();
                        startBlinking();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    } else if (PlaybackState.valueOf(stateValue) == PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheState.PAUSED);
                    } else if (PlaybackState.valueOf(stateValue) == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        // Only show stopped status if the file is in non-existent state
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    } else if (PlaybackState.valueOf(stateValue) == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem preparingItem = playlist.getItem(trackIndex);
                            if ((preparingItem != null) && (preparingItem.isRemote())) {
                                if ((audioCacheService == null) || !audioCacheService.isCached(preparingItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Only a Playing state re-evaluates the go-to-current-track item.
                    if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing) {
                        updateMenuItemVisibility();
                    }
                } else {
                    // The state change is not for the displayed track, so show it as not playing
                    resetProgress();
                    updateControls(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action)) {
                // Get the current position from the position changed parameter
                String fileValue = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
                // Just in case the position is reported with a delay, double-check the file
                if (isCurrentFile(fileValue)) {
                    // The position is in milliseconds and is also saved as the file's resume
                    // point; for example, 61000 is stored under the file's uri.
                    int position = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.putInt(fileValue, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes
            } else if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", -1);
                // A different index moves this screen to that track, so the screen follows the
                // service as it advances through the playlist.
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action)) {
                // Show the error status only while the audio service is bound
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Click handler for the pause button and, while playing, for the button area.
     */
    private final class PauseClickListener implements android.view.View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Click handler for the play button and, while not playing, for the button area; it uses the
     * preferred play mode.
     */
    private final class PlayClickListener implements android.view.View.OnClickListener {

        @Override
        public final void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles cache broadcasts. Each branch acts only when the reported file is the one shown
     * here, or, for LOADED, only when the reported cache file is this activity's, and mostly
     * refreshes the status text and the options menu.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                if ((cacheFile != null) && (cacheFile.equals("Podcast28560_cache.dat"))) {
                    refreshOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Make sure the current file matches
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        refreshOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Make sure the current file matches
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        // The download finished or was not needed, so the progress bar is hidden
                        // and the menu moves from download to delete.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        refreshOptionsMenu();
                        // See if this activity wants to autoplay after downloading
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                        // With AUTOPLAY set, playback starts through a PLAY intent at trackIndex
                        // without a SEEK_TO extra. The resume position is stored in the cache
                        // instead, taken from the service only when it is on this track.
                        if (autoPlay) {
                            Intent audioIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            // Set to playing before being started
                            updateStatusText(CacheState.PLAYING);
                            // Save the currently playing position, if one exists
                            if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
                                int seekPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
                                if (seekPosition != -1) {
                                    audioCacheService.putItem(fromUri, seekPosition, CacheState.PLAYING);
                                } else {
                                    audioCacheService.putType(fromUri, CacheState.PLAYING);
                                }
                            }
                            audioIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                            startAndBindAudio(audioIntent);
                        } else {
                            updateStatusText(CacheState.DOWNLOADED);
                            // Save the currently playing position, if one exists
                            if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
                                // seekPosition is -1 only when the audio service is unbound, in
                                // which case only the DOWNLOADED type is recorded.
                                int seekPosition = (audioService != null) ? audioService.getPosition() : -1;
                                if (seekPosition != -1) {
                                    audioCacheService.putItem(fromUri, seekPosition, CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.putType(fromUri, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action)) {
                // Refresh the options menu if the currently selected item was just deleted
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Make sure the current file matches
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        // Show the deleted status for a moment
                        setStatusText(context.getString(R.string.status_deleted));
                        // After 4.5 seconds, the status reverts to PLAYING or PAUSED if the
                        // service reports that, and otherwise to the file's cache state; the menu
                        // is then refreshed.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getType(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getType(getCurrentFile()));
                                    }
                                    refreshOptionsMenu();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast28560_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Update the status and options menu if the item is currently on display, otherwise don't touch it
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Make sure the current file matches
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        // Refresh the status text to say cancelled
                        updateStatusText(CacheState.CANCELLED);
                        refreshOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action)) {
                // Update the status and options menu if the item is currently on display, otherwise don't touch it
                fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
                // This broadcast carries the file under the FILE extra rather than FROM_URI.
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Make sure the current file matches
                    String currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        // Get the error message, if any
                        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                        // Refresh the status text to either error or the error message
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }
                        refreshOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Get the current file that's being cached
                String cacheFile = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
                if ((cacheFile != null) && (cacheFile.length() > 0)) {
                    // Make sure the report is for the file currently being viewed
                    String currentFile = getCurrentFile();
                    if (cacheFile.equals(currentFile)) {
                        String stateValue = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATUS");
                        if (stateValue != null) {
                            // The STATUS extra must be the name of a CacheState constant, because
                            // valueOf accepts nothing else.
                            CacheState state = CacheState.valueOf(stateValue);
                            updateStatusText(state);
                            refreshOptionsMenu();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts for the shown file, updating the
     * status text, the download progress bar and the options menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String currentFile;
            String errorMessage;
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Make sure the current file matches
                    currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        long progress = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows progress against it, and the bar
                        // stays visible until progress reaches the total; with a total of 0, only
                        // the byte count is shown and the bar is left as it is. Both byte counts
                        // go through TimeFormatter.toProgressValue before they reach the bar.
                        if (total > 0) {
                            setStatusText(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressUnits = TimeFormatter.toProgressValue(progress);
                            int totalUnits = TimeFormatter.toProgressValue(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalUnits);
                                downloadProgress.setProgress(progressUnits);
                                downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatByteSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        refreshOptionsMenu();
                    }

                }
            } else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancel and error both hide the progress bar and refresh the menu. Cancel always
                // shows the CANCELLED label, while error shows the message when one is supplied.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Make sure the current file matches
                    currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        // Refresh the status text to say cancelled
                        updateStatusText(CacheState.CANCELLED);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        refreshOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR".equals(action)) {
                // Update the status and options menu if the item is currently on display, otherwise don't touch it
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Make sure the current file matches
                    currentFile = getCurrentFile();
                    if (fromUri.equals(currentFile)) {
                        // Get the error message, if any
                        errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                        // Refresh the status text to either error or the error message
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }
                        // Hide the download progress bar, if it is defined and visible
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        refreshOptionsMenu();
                    }
                }
            }
        }
    }
}
