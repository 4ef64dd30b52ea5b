/*
 * Shows one episode of the current podcast playlist, plays it through a bound audio service, and
 * downloads, caches and deletes it through a bound cache service. onStart loads the playlist and
 * track, binds both services, registers three broadcast receivers and syncs the seek bar. The two
 * connection callbacks then reconcile the screen's playlist with the service's and restore saved
 * positions and status. From then on the receivers keep the buttons, seek bar, status line and
 * menus in step with the services. The shared fields playlist, trackIndex, audioService and
 * cacheService drive every decision, and most actions first check that the service holds the same
 * playlist at the same track index. onStop saves the cache, unbinds both services and unregisters
 * the receivers, so each later start repeats the whole setup.
 */
package com.mivorio.dev245803.app709825;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

import java.util.Date;

/**
 * All screen and menu state comes from playlist, trackIndex and whichever services are bound at
 * that moment. Binding starts in onStart and ends in onStop, so audioService and cacheService are
 * null from onStop until the next connection callbacks arrive, and each method checks them before
 * use.
 */
public class Podcast28562_Episode extends MivorioActivity {
    /**
     * Evaluates to false. onPrepareOptionsMenu therefore takes its hiding branch for download,
     * cancel and delete every time, and onCreateContextMenu never adds entries 11 and 12.
     */
    private static boolean offlineCacheEnabled = 
        false ||
        false;

    /**
     * Starts at -1, is filled once in onCreate from AnalyticsIds.getId, and is passed to
     * AnalyticsIds.getName in loadTrack.
     */
    int colorIndex = -1;

    /**
     * Static, so one checker serves every instance; isParentReachable hands it this activity and
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from Podcast28562_PlaylistManager in onStart, onNewIntent and onCreate. When the audio
     * service connects with a playlist that isSameAs this one, the field is swapped for the
     * service's instance, so both then share one current index.
     */
    private Playlist playlist;
    /**
     * -1 means no track is loaded. Only loadTrack sets it, apart from the saved-state read in
     * onCreate. Many checks compare it with audioService.currentTrackIndex to decide whether
     * service state belongs to this screen.
     */
    private int trackIndex = -1;

    /**
     * The options items are captured in onCreateOptionsMenu and stay null until the menu is first
     * built. Until then updateMenuVisibility and updateGotoMenu skip them.
     */
    private MenuItem goToTrackItem;
    /**
     * Nothing in this class changes it, so onCreateOptionsMenu always removes the share item.
     */
    private boolean shareEnabled = false;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up on first use by the receivers that show or hide it.
     */
    private ProgressBar downloadProgress;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * updatePlayButtons sets this container's click listener to pause while playing and to play
     * otherwise, so a tap on it always does the opposite of the shown state.
     */
    private View buttonsView;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView statusView;
    /**
     * serviceBinding marks a bind request that has not connected yet. onStart checks both flags so
     * it never issues a second bind. onStop unbinds when either flag is set.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * onStart replaces this with PodcastPreferences.getDefaultPlayMode. In playItem, STREAM makes
     * an uncached remote item stream; any other value downloads it instead, if canStartDownload
     * allows.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * Each blink tick shows or hides the current time according to this flag and then flips it.
     */
    private boolean blinkVisible;
    /**
     * Created with the looper of the thread that constructs the activity. The DELETED handler uses
     * it to restore the status line after a delay.
     */
    private final Handler handler = new Handler();
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Set in onToolbarSwatchReady and applied there as the background of the controls and the
     * header.
     */
    private int toolbarColor;
    /**
     * Kept when the theme lookup in applyToolbarColor resolves no toolbar theme.
     */
    private int toolbarTint = 0xdfffffff; // Default to white

    /**
     * Looks the view up once and then reuses it. onStop clears seekBar, so the first call after a
     * restart looks it up again.
     */
    private SeekBar getSeekBar () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById (R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A value of -1 takes the tint from the style behind the toolbar_theme attribute and leaves
     * the old tint when that attribute resolves to 0. Any other value is the tint itself. The play
     * and pause icons get it through an SRC_IN filter, which replaces each icon's colour but keeps
     * its alpha. The current, status, total, track and date texts get it as their text colour.
     * onCreate calls this with -1, and onToolbarSwatchReady calls it with the title text colour.
     */
    private void applyToolbarColor (int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr (this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Resources.Theme toolbarTheme = ThemeUtils.resolveStyle (this, toolbarThemeId);
                toolbarTint = ThemeUtils.resolveColor (toolbarTheme);
            }
        } else {
            toolbarTint = color;
        }

        // Apply tint color to button ImageViews
        ImageView playBtn = (ImageView) findViewById (R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter (toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById (R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter (toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        // Apply tint color to TextViews
        TextView currentTime = (TextView) findViewById (R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor (toolbarTint);
        }
        TextView statusText = (TextView) findViewById (R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor (toolbarTint);
        }
        TextView totalTime = (TextView) findViewById (R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor (toolbarTint);
        }

        // Apply tint color to episode header TextViews
        TextView trackText = (TextView) findViewById (R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor (toolbarTint);
        }
        TextView dateText = (TextView) findViewById (R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor (toolbarTint);
        }
    }

    /**
     * Attached to the play button in onCreate, and to the buttons container whenever nothing is
     * playing. It plays with the preferred mode in playerType.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick (View v) {
            playItem (playerType);
            getActivityTitleForAnalytics ();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener ();

    /**
     * Attached to the pause button in onCreate, and to the buttons container while playing.
     * pausePlayback ignores the tap unless the service is on this track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick (View v) {
            pausePlayback ();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener ();

    /**
     * startService runs before the bind, so the service is a started service and keeps running
     * after this screen unbinds. The first call binds, and the connection callback syncs the seek
     * bar. Once bound, that callback will not fire again, so the seek bar is synced here directly.
     */
    private void startAudio (Intent intent) {
        startService (intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService (intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncSeekBar ();
        }
    }

    /**
     * Adds an entry only when its id is not in the menu yet, so no id appears twice.
     */
    private static void addMenuItem (ContextMenu menu, int id, int resId) {
        if (menu.findItem (id) == null) {
            menu.add (Menu.NONE, id, 0, resId);
        }
    }

    /**
     * Sets the visibility of download, cancel and delete from the cache state, and asks for a menu
     * rebuild only when one of them changed. For example, a remote item with cache state NONE
     * shows only download, and a cached remote item shows only delete. The rebuild runs
     * onPrepareOptionsMenu, which sets these items again by its own rules.
     */
    private void updateMenuVisibility () {
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri ();
            AudioItem item = playlist.getItem (trackIndex);
            // True for a remote item that the cache does not hold yet; local and asset items never
            // count.
            boolean isMediaFile = item != null && item.isRemote () && !cacheService.isCached (uri);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible ();
                boolean visible = isMediaFile && canStartDownload (uri);
                if (wasVisible != visible) {
                    downloadItem.setVisible (visible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible ();
                // Cancel is shown only while the cache reports DOWNLOADING for this uri.
                boolean isCacheServiceItem = cacheService != null && cacheService.getType (uri) == CacheItem.CacheState.DOWNLOADING;
                boolean visible = isMediaFile && isCacheServiceItem;
                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible (visible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible ();
                boolean visible = item != null && item.isRemote () && cacheService.isCached (getCurrentUri ());
                if (wasVisible != visible) {
                    deleteItem.setVisible (visible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible ()) {
                    downloadItem.setVisible (false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible ()) {
                    cancelDownloadItem.setVisible (false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible ()) {
                    deleteItem.setVisible (false);
                    changed = true;
                }
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu ();
        }
    }

    /**
     * Sets cacheBound even when the weak reference is already empty, which leaves cacheService
     * null. With a live service it selects this screen's cache file and shows the cached status of
     * the current item. It then restores the saved position, unless the audio service is already
     * at this exact track; in that case the live position that syncSeekBar shows takes priority.
     */
    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get ();
            cacheBound = true;

            if (cacheService != null) {
                // Must run before refreshCacheStatus and restoreProgress, because both read
                // entries of the selected cache.
                cacheService.selectCache ("Podcast28562_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem (trackIndex);
                    if (item != null) {
                        refreshCacheStatus (item.uri);
                        if (audioService == null || !playlist.isSameAs (audioService.getPlaylist ()) || audioService.currentTrackIndex != trackIndex) {
                            restoreProgress (item.uri);
                        }
                    }

                    updateMenuVisibility ();
                }
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName arg0) {
            // Clears the reference so every caller sees the cache as unavailable until it connects
            // again.
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Decides which playlist wins. If the service has no playlist or an empty one, it gets this
     * one with player type 2. If both playlists are the same, the screen adopts the service's
     * instance. If the service holds a different playlist that is Preparing, Playing or Paused, it
     * is left alone. If that different playlist is in any other state, the service is given this
     * one.
     */
    private ServiceConnection serviceConnection = new ServiceConnection () {
        @Override
        public void onServiceConnected (ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get ();
            if (audioService != null) {
                serviceBound = true;
                // Runs before the playlists are reconciled. syncSeekBar compares the playlists
                // itself and shows the saved position when they differ.
                syncSeekBar ();
    
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist ();
                    if (servicePlaylist != null && servicePlaylist.size () != 0) {
                        if (playlist.isSameAs (servicePlaylist)) {
                            // Episode has the same playlist as service
                            playlist = servicePlaylist;
                        } else {
                            if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                                    servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                                    servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                                // Don't set the playlist to the service if service is
                                // working with a different playlist
    
                            } else {
                                audioService.setPlaylist (playlist);
                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = 2;
                    }
    
                    // The playlist reference may have changed, so the options menu, including
                    // go-to-track, is rebuilt.
                    supportInvalidateOptionsMenu ();
    
                    // Check whether this track is the one paused in the service
                    if (audioService != null && playlist.getCurrentIndex () == trackIndex) {
                        if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem ();
                            if (item != null && item.matches (audioService.getCurrentItem ())) {
                                stopBlink ();
                            }
                        }
                    }
                } else {
                    // If no playlist was specified, try to retrieve the active playlist from the service
                    Playlist servicePlaylist = audioService.getPlaylist ();
                    // With no playlist of its own, the screen adopts the service's playlist only
                    // when it holds items, the player type is 2, and its className equals or is
                    // contained in this class's name. The screen then loads the service's current
                    // track.
                    if (servicePlaylist != null && servicePlaylist.size () > 0) {
                        if (audioService.getPlayerType () == 2) {
                            String className2 = Podcast28562_Episode.this.getClass ().getName ();
                            if (className2.equals (servicePlaylist.className) ||
                                    className2.contains (servicePlaylist.className)) {
                                playlist = servicePlaylist;
                                loadTrack (playlist.getCurrentIndex ());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName arg0) {
            // Clears the reference so later checks treat the audio service as gone; the flags let
            // onStart bind again after the next stop.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Each run shows the current time if blinkVisible is set and hides it otherwise, then flips
     * the flag, so repeated runs make the time blink. Without currentTimeView the run does nothing
     * and the flag stays.
     */
    private BlinkTimer blinkTimer = new BlinkTimer (new Runnable () {
        @Override
        public void run () {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility (View.VISIBLE);
                } else {
                    currentTimeView.setVisibility (View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the timer and forces the time visible, so it is never left hidden in the middle of a
     * blink.
     */
    private void stopBlink () {
        if (blinkTimer != null) {
            blinkTimer.stop ();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, which setCurrentTime does. The time
     * starts visible so the blink begins from a shown state.
     */
    private void startBlink () {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start ();
            currentTimeView.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Refreshes the seek bar and time once a second, but only while the service plays or pauses
     * this screen's track. It posts itself again only while playing, so a pause gets one last
     * update and ends the loop; syncSeekBar starts it again. For example, a position of 83500 ms
     * is shown through formatMillis, and a position of 0 or less resets to "0:00".
     */
    private Runnable progressRunnable = new Runnable () {
        @Override
        public void run () {
            if (seekBar != null && audioService != null && (audioService.isPlaying () || audioService.isPaused ())) {
                boolean isSamePlaylist = playlist != null && playlist.isSameAs (audioService.getPlaylist ());
                boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
                if (isSameTrack) {
                    int progress = audioService.getPosition ();
                    if (progress > 0) {
                        seekBar.setProgress (progress);
                        setCurrentTime (TimeFormatter.formatMillis (progress));
                    } else {
                        seekBar.setProgress (0);
                        setCurrentTime ("0:00");
                    }
                }
                
                if (audioService.isPlaying ()) {
                    // Post the next update
                    seekBar.postDelayed (this, 1000L);
                }
            }
        }
    };

    /**
     * STATE_CHANGED is applied only for player type 2, when the sent item matches the playlist's
     * current item and that current index is this track; any other case resets the bar and shows
     * play. POSITION_CHANGED for this uri moves the bar and stores the position. TRACK_CHANGED
     * loads a different index. ERROR marks the status when the service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals (action)) {
                String stateName = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.STATE");
                int playerType = intent.getIntExtra ("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
                AudioItem sentItem = intent.getParcelableExtra ("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null && sentItem != null && playlist.getCurrentIndex () == trackIndex && sentItem.matches (playlist.getCurrentItem ())) {
                    // Enum.valueOf throws for a null name or a name that is not a PlaybackState
                    // constant, so the broadcast must carry an exact state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf (stateName);

                    updatePlayButtons (state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        syncSeekBar ();
                        startBlink ();
                        // The cache's own state, such as DOWNLOADED, takes priority; PLAYING is
                        // shown only when the cache has no state for the uri.
                        updateStatus (resolveCacheState (getCurrentUri (), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink ();
                        updateStatus (CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar ();
                        startBlink ();
                        updateStatus (resolveCacheState (getCurrentUri (), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing shows Buffering only for remote items that the cache does not
                        // hold, or when the cache service is unbound.
                        startBlink ();
                        // Don't show "Buffering..." for downloaded/cached files
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem (trackIndex);
                            if (currentItem != null && currentItem.isRemote ()) {
                                if (cacheService == null || !cacheService.isCached (currentItem.uri)) {
                                    setStatusText (getString (R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf (stateName) == AudioService.PlaybackState.Playing) {
                        // Once this track plays, go-to-track may need hiding, because the
                        // playlist's current index now equals trackIndex.
                        updateGotoMenu ();
                    }
                } else {
                    // Reset seek bar if a different file is playing
                    resetSeekBar ();
                    // Another file or player owns the service, so this screen shows play and a
                    // blinking time at 0:00.
                    updatePlayButtons (false);
                    startBlink ();
                }
            } else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals (action)) {
                String fileName = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.FILE");
                // isSameFile rejects null and empty names, so a broadcast without a file is
                // ignored.
                if (isSameFile (fileName)) {
                    int seekPosition = intent.getIntExtra ("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
                    if (getSeekBar () != null) {
                        seekBar.setProgress (seekPosition);
                        setCurrentTime (TimeFormatter.formatMillis (seekPosition));
                    }

                    if (cacheService != null) {
                        // Stores each reported position under the file's uri; restoreProgress and
                        // syncSeekBar read it back later.
                        cacheService.putInt (fileName, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
                // Nothing to update when the now-playing text changes
            } else if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals (action)) {
                // This local shadows the field; the check below reads the field through the
                // outer-class reference. A missing extra gives -1, and loadTrack ignores it when
                // no item exists at -1.
                int trackIndex = intent.getIntExtra ("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast28562_Episode.this.trackIndex) {
                    loadTrack (trackIndex);
                }
            } else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals (action)) {
                if (audioService != null) {
                    updateStatus (CacheItem.CacheState.ERROR);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each action except LOADED is matched against getCurrentUri, so broadcasts for other episodes
     * are ignored. LOADED is matched against this screen's cache file name. Each handler refreshes
     * the menus after it changes the status.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals (action)) {
                String fileName = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.FILENAME");
                if (fileName != null && fileName.equals ("Podcast28562_cache.dat")) {
                    updateMenuVisibility ();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentUri ())) {
                        // Update the menu
                        updateMenuVisibility ();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals (action) ||
                    "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentUri ())) {
                        // Remove the progress bar
                        if (downloadProgress == null) {
                            // Looked up here because this broadcast may arrive before any progress
                            // update has cached the view.
                            downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility (View.GONE);
                        }

                        updateMenuVisibility ();

                        // Start playing
                        boolean autoplay = intent.getBooleanExtra ("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                        // With autoplay, the cache entry is marked PLAYING before the PLAY intent
                        // goes out. When the audio service is on this track, its position is stored
                        // alongside. Otherwise seekTo is -1 and only the state is changed, so any
                        // stored position is kept.
                        if (autoplay) {
                            // This PLAY request carries the track index and player type 2 but,
                            // unlike those in playItem, no SEEK_TO extra.
                            Intent playIntent = new Intent ("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
                            updateStatus (CacheItem.CacheState.PLAYING);
                            if (cacheService != null && playlist != null) {
                                // isCurrentTrackPlaying is true only with a bound audio service,
                                // so getPosition here never runs on a null service.
                                int seekTo = isCurrentTrackPlaying () ? audioService.getPosition () : -1;
                                if (seekTo != -1) {
                                    cacheService.putItem (fromUri, seekTo, CacheItem.CacheState.PLAYING);
                                } else {
                                    cacheService.putType (fromUri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            playIntent.putExtra ("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra ("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);

                            // startAudio binds if needed, or resyncs the seek bar when already
                            // bound.
                            startAudio (playIntent);
                        } else {
                            // Without autoplay, the entry is marked DOWNLOADED, and the position of
                            // a bound audio service is stored alongside.
                            updateStatus (CacheItem.CacheState.DOWNLOADED);
                            if (cacheService != null && playlist != null) {
                                int seekTo = (audioService != null) ? audioService.getPosition () : -1;
                                if (seekTo != -1) {
                                    cacheService.putItem (fromUri, seekTo, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    cacheService.putType (fromUri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals (action)) {
                // Shows the deleted notice for 4.5 seconds, then puts back the real status and
                // menus, and shows a long toast at once.
                String fromUri = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentUri ())) {
                        setStatusText (context.getString (R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed (new Runnable () {
                                @Override
                                public void run () {
                                    // The delayed run reads the fields when it fires, so it uses
                                    // whichever services are bound 4.5 seconds later. If neither
                                    // is bound, only the menus are refreshed.
                                    if (audioService != null) {
                                        if (audioService.isPlaying ()) {
                                            updateStatus (CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused ()) {
                                            updateStatus (CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            updateStatus (cacheService.getType (getCurrentUri ()));
                                        }
                                    } else if (cacheService != null) {
                                        updateStatus (cacheService.getType (getCurrentUri ()));
                                    }
                                    updateMenuVisibility ();
                                }
                            }, 4500L);
                        }
                        Toast.makeText (Podcast28562_Episode.this, context.getString (R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show ();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentUri ())) {
                        updateStatus (CacheItem.CacheState.CANCELLED);
                        updateMenuVisibility ();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals (action)) {
                // The cache ERROR broadcast carries its uri in the FILE extra, not FROM_URI. A
                // non-empty message is shown through error_message; otherwise the generic ERROR
                // label is used.
                String fromUri = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.FILE");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentUri ())) {
                        String message = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                        if (message != null && message.length () > 0) {
                            setStatusText (context.getString (R.string.error_message, message));
                        } else {
                            updateStatus (CacheItem.CacheState.ERROR);
                        }
                        updateMenuVisibility ();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals (action)) {
                String file = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.FILE");
                if (file != null && file.length () > 0) {
                    if (file.equals (getCurrentUri ())) {
                        String status = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.STATUS");
                        if (status != null) {
                            // Enum.valueOf throws when the status string is not a CacheState
                            // constant name.
                            CacheItem.CacheState itemStatus = CacheItem.CacheState.valueOf (status);
                            updateStatus (itemStatus);
                            updateMenuVisibility ();
                        }
                    }
                }
            }
        }
    }
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Handles download progress, cancel and error for the current uri, updating the status text
     * and the progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentUri ())) {
                        long progress = intent.getLongExtra ("com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra ("com.mivorio.dev245803.app709825.extra.TOTAL_BYTES", 0L);
                        // With a known total, the text shows "x of y" and the bar fills. An
                        // unknown total of 0 shows only the bytes received so far.
                        if (total > 0L) {
                            setStatusText (TimeFormatter.formatByteProgress (context, progress, total, context.getString (R.string.downloading_x_of_y_bytesize)));

                            // Update download progress bar
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                // Both counts go through the same conversion, so the bar's max and
                                // progress use the same units. The bar hides once progress reaches
                                // max.
                                int totalUnits = TimeFormatter.toProgressValue (total);
                                int progressUnits = TimeFormatter.toProgressValue (progress);
                                downloadProgress.setMax (totalUnits);
                                downloadProgress.setProgress (progressUnits);
                                downloadProgress.setVisibility (progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText (TimeFormatter.formatByteSize (context, progress, context.getString (R.string.downloading_x_bytesize)));
                        }

                        updateMenuVisibility ();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentUri ())) {
                        updateStatus (CacheItem.CacheState.CANCELLED);

                        // Remove the progress bar
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility (View.GONE);
                        }

                        updateMenuVisibility ();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR".equals (action)) {
                String fromUri = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (fromUri != null && fromUri.length () > 0) {
                    if (fromUri.equals (getCurrentUri ())) {
                        String message = intent.getStringExtra ("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                        if (message != null && message.length () > 0) {
                            setStatusText (context.getString (R.string.error_message, message));
                        } else {
                            updateStatus (CacheItem.CacheState.ERROR);
                        }

                        // Remove the progress bar
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById (R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility (View.GONE);
                        }

                        updateMenuVisibility ();
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Returns the cache's state for the uri, or the fallback when the cache is unbound or reports
     * NONE. For example, DOWNLOADED with fallback PLAYING returns DOWNLOADED, and NONE returns
     * PLAYING.
     */
    private CacheItem.CacheState resolveCacheState (String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState resolved = cacheService != null ? cacheService.getType (uri) : CacheItem.CacheState.NONE;
        return resolved != CacheItem.CacheState.NONE ? resolved : fallback;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void updateStatus (CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView) findViewById (R.id.status_text);
        }
        if (statusView != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusView.setText ("");
            } else {
                statusView.setText (state.getLabel (this));
            }
        }
    }

    /**
     * Free text for messages that have no CacheState, such as buffering, byte progress or errors.
     */
    private void setStatusText (String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById (R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText (text);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the buttons container gets the matching
     * listener, so the container and the visible button do the same thing.
     */
    private void updatePlayButtons (boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById (R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener (isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility (isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility (isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing unless trackIndex is valid. A bound service first gets this playlist, player
     * type 2 and cache use. Local and asset items play directly. Live streams and non-remote items
     * do nothing. Without the cache service a toast appears. A cached item plays. In STREAM mode
     * an uncached item streams. Otherwise the item is downloaded when canStartDownload allows.
     * Every play path stores the seek bar position under the uri before starting.
     */
    private void playItem (PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex (trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist (playlist);
                audioService.playerType = 2;
                audioService.setUseCache (true);
            }
            AudioItem item = playlist.getItem (trackIndex);
            if (item != null) {
                // Local or external items are played directly
                if (item.isLocal () || item.isAsset ()) {
                    Intent playIntent = new Intent ("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext (), AudioService.class);

                    playIntent.putExtra ("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra ("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                    // The seek bar already holds the saved or live position from restoreProgress
                    // or syncSeekBar, so playback resumes there.
                    int seekTo = getSeekPosition ();
                    playIntent.putExtra ("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.putInt (item.uri, seekTo);
                    }

                    updateStatus (CacheItem.CacheState.PLAYING);
                    startAudio (playIntent);
                } else if (item.type.isLiveStream () || !item.isRemote ()) {
                    // Nothing to play for stream-only or non-downloadable items
                } else if (cacheService != null) {
                    if (cacheService.isCached (item.uri)) {
                        Intent cacheIntent = new Intent ("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
                        cacheIntent.putExtra ("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                        cacheIntent.putExtra ("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition ();
                        cacheIntent.putExtra ("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
                        cacheService.putInt (item.uri, seekTo);
                        // STREAMING is kept when the service is already streaming this same file;
                        // otherwise a cached item shows PLAYING.
                        if (audioService != null && isSameFile (audioService.getCurrentItem ().uri) && audioService.isStreaming ()) {
                            updateStatus (CacheItem.CacheState.STREAMING);
                        } else {
                            updateStatus (CacheItem.CacheState.PLAYING);
                        }
                        startAudio (cacheIntent);
                    } else if (playerType == PlayerType.STREAM) {
                        Intent streamIntent = new Intent ("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
                        streamIntent.putExtra ("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                        streamIntent.putExtra ("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition ();
                        streamIntent.putExtra ("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
                        cacheService.putInt (item.uri, seekTo);
                        // Mirrors the cached branch: if the service is already playing this file
                        // from the cache, it shows PLAYING rather than STREAMING.
                        if (audioService != null && isSameFile (audioService.getCurrentItem ().uri) && audioService.isPlayingFromCache ()) {
                            updateStatus (CacheItem.CacheState.PLAYING);
                        } else {
                            updateStatus (CacheItem.CacheState.STREAMING);
                        }
                        startAudio (streamIntent);
                    } else if (canStartDownload (item.uri)) {
                        String uri = item.uri;
                        if (uri != null && uri.length () > 0) {
                            // A download needs external storage. The position is saved first, so
                            // later playback of the downloaded file starts where the bar was.
                            if (NetworkPolicy.isExternalStorageAvailable ()) {
                                cacheService.putInt (item.uri, getSeekPosition ());
                                if (!cacheService.startDownload (uri, false, true)) {
                                    Toast.makeText (this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show ();
                                }
                            } else {
                                Toast.makeText (this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show ();
                            }
                        }
                    }
                } else {
                    Toast.makeText (this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show ();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist at this track index, whatever its playback
     * state; callers check isPlaying or isPaused separately.
     */
    private boolean isCurrentTrackPlaying () {
        return audioService != null && playlist != null && playlist.isSameAs (audioService.getPlaylist ()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null and empty names never match, and getCurrentUri returns "" only when there is no item,
     * so an empty current uri never matches either.
     */
    private boolean isSameFile (String uri) {
        return uri != null && uri.length () > 0 && uri.equals (getCurrentUri ());
    }

    /**
     * Ignored unless the service is on this exact track. PAUSED is written to the cache before the
     * PAUSE request, so the cached status already reads paused when it is next shown.
     */
    private void pausePlayback () {
        if (audioService == null || playlist == null || !playlist.isSameAs (audioService.getPlaylist ()) || audioService.currentTrackIndex != trackIndex) {
            return;
        }

        if (cacheService != null) {
            cacheService.putType (getCurrentUri (), CacheItem.CacheState.PAUSED);
        }
        startService (new Intent ("com.mivorio.dev245803.app709825.audio.action.PAUSE", null, getApplicationContext (), AudioService.class));
    }

    /**
     * Returns "" when there is no playlist or no item at the track index. Receiver checks demand a
     * non-empty uri, so "" never matches a broadcast.
     */
    private String getCurrentUri () {
        AudioItem item = playlist != null ? playlist.getItem (trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Leaves the status unchanged while the cache service is unbound.
     */
    private void refreshCacheStatus (String uri) {
        if (cacheService != null) {
            updateStatus (cacheService.getType (uri));
        }
    }

    /**
     * Falls back to 0 when the seek bar is missing, so play starts from the beginning.
     */
    private int getSeekPosition () {
        return getSeekBar () != null ? seekBar.getProgress () : 0;
    }

    /**
     * Only positive saved positions move the bar. A missing or zero entry leaves the bar as it
     * was, and loadTrack's previous value may still be showing.
     */
    private void restoreProgress (String uri) {
        if (cacheService != null) {
            int savedPosition = cacheService.getInt (uri);
            if (savedPosition > 0 && getSeekBar () != null) {
                seekBar.setProgress (savedPosition);
                setCurrentTime (TimeFormatter.formatMillis (savedPosition));
            }
        }
    }

    /**
     * False while the cache is unbound, and false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
     * Any other state, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canStartDownload (String uri) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getType (uri);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING ||
                    state == CacheItem.CacheState.DOWNLOADED ||
                    state == CacheItem.CacheState.PLAYING) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * False while the cache is unbound; used for the cancel entries of both menus.
     */
    private boolean isQueuedOrDownloading (String uri) {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getType (uri);
            return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        }
        return false;
    }

    /**
     * Go-to-track is shown when the service is bound, a track is loaded, the playlists are the
     * same, and the playlist's current index is a different track. The menu is invalidated only
     * when the visibility changes.
     */
    private void updateGotoMenu () {
        if (goToTrackItem != null) {
            boolean wasVisible = goToTrackItem.isVisible ();
            boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive () && !(playlist != null && playlist.getCurrentIndex () == trackIndex);
            if (wasVisible != visible) {
                goToTrackItem.setVisible (visible);
                supportInvalidateOptionsMenu ();
            }
        }
    }

    /**
     * Unlike isCurrentTrackPlaying, this ignores the track index, so stop and rewind work from any
     * episode of the playing playlist.
     */
    private boolean isPlaylistActive () {
        return audioService != null && playlist != null && playlist.isSameAs (audioService.getPlaylist ());
    }

    /**
     * Caches the view here; startBlink and the blink runnable depend on this lookup having
     * happened.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById (R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Used when the service stops or switches to another file, so the bar and time read from the
     * start.
     */
    private void resetSeekBar () {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById (R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress (0);
        }
        setCurrentTime ("0:00");
    }

    /**
     * Does nothing when the index has no item, which leaves trackIndex unchanged. Otherwise it
     * fills the header, description and author, then the cached status and saved position, then
     * the duration, the menus and the service's current playback state. Its order matters:
     * trackIndex is set first because getCurrentUri and the menu checks read it.
     */
    private void loadTrack (int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem (index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String dateString = "";

                // An empty or missing date hides the date row; see the branch below.
                if (item.date != null && item.date.length () > 0) {
                    Date date = DateParser.parse (item.date);
                    Date now = new Date ();
                    // For example, a date parsed to two hours ago is shown as a relative span such
                    // as "2 hr. ago".
                    if (date != null) {
                        // The date is shown relative to now with minute resolution and abbreviated
                        // units. A date the parser cannot read is shown as raw text instead.
                        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString (date.getTime (), now.getTime (), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateString = relativeDate.toString ();
                    } else {
                        dateString = item.date;
                    }
                }

                // Set title
                TextView titleText = (TextView) findViewById (R.id.title_text);
                if (titleText != null) {
                    titleText.setText (title);
                }

                // Set track number
                TextView trackText = (TextView) findViewById (R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The index is zero-based, so index 0 of a 12-item playlist shows 1 and 12.
                    String trackLabel = getString (R.string.x_of_y, (trackIndex + 1), playlist.size ());
                    if (trackText != null) {
                        trackText.setText (trackLabel);
                        trackText.setVisibility (View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility (View.GONE);
                }

                // Set date
                TextView dateTextView = (TextView) findViewById (R.id.date_text);
                if (dateString != null && dateString.length () > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText (dateString);
                        dateTextView.setVisibility (View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility (View.GONE);
                }

                // Set description
                TextView descriptionText = (TextView) findViewById (R.id.description_text);
                if (descriptionText != null) {
                    // Only null falls back to no_description; an empty string is shown as it is.
                    if (description != null) {
                        descriptionText.setText (description);
                    } else {
                        descriptionText.setText (getString (R.string.no_description));
                    }
                }

                // Display author if present
                TextView artistHeadingView = (TextView) findViewById (R.id.artist_heading);
                View artistLineView = findViewById (R.id.artist_line);
                TextView artistTextView = (TextView) findViewById (R.id.artist_text);
                String authorStr = item.artist;
                // An author hides or shows the heading, the line and the text together, so the
                // three never get out of step.
                if (authorStr != null && authorStr.length () > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility (View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility (View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText (authorStr);
                        artistTextView.setVisibility (View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility (View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility (View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility (View.GONE);
                    }
                }

                refreshCacheStatus (item.uri);
                restoreProgress (item.uri);
                // The duration is in seconds and the seek bar in milliseconds. For example, 1800
                // becomes a max of 1,800,000 with the total formatted from 1800 seconds. A
                // duration of 0 or less keeps the previous total and max.
                if (item.duration > 0) {
                    setTotalTime (TimeFormatter.formatSeconds (item.duration));
                    if (getSeekBar () != null) {
                        seekBar.setMax (item.duration * 1000);
                    }
                }

                updateGotoMenu ();
                updateMenuVisibility ();

                // Mirrors the service's playback state in the same way the STATE_CHANGED handler
                // does, so a newly loaded track shows the right buttons, blink and status at once.
                if (audioService != null) {
                    updatePlayButtons (audioService.isPlaying ());

                    AudioService.PlaybackState state = audioService.getPlaybackState ();
                    if (state == AudioService.PlaybackState.Playing) {
                        syncSeekBar ();
                        startBlink ();
                        updateStatus (resolveCacheState (this.getCurrentUri (), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink ();
                        updateStatus (CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar ();
                        startBlink ();
                        updateStatus (resolveCacheState (this.getCurrentUri (), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink ();
                        // Don't show "Buffering..." for downloaded/cached files
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem (trackIndex);
                            if (currentItem != null && currentItem.isRemote ()) {
                                if (cacheService == null || !cacheService.isCached (currentItem.uri)) {
                                    setStatusText (getString (R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics ();
                String label = "Podcast (" + AnalyticsIds.getName (this, colorIndex) + ")";
            }
        }
    }

    /**
     * Always looks the bar up again. If the service is prepared at this track, it takes max,
     * position and total from the service in milliseconds and starts the one-second loop while
     * playing. Otherwise it shows the position saved in the cache, or 0. Each call installs a new
     * change listener and ends by setting the buttons. Nothing happens while the audio service is
     * unbound.
     */
    private void syncSeekBar () {
        seekBar = (SeekBar) findViewById (R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = playlist != null && playlist.isSameAs (audioService.getPlaylist ());
            boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared () && isSameTrack) {
                int total = audioService.getDuration ();
                seekBar.setMax (total);

                int progress = audioService.getPosition ();
                if (progress > 0) {
                    seekBar.setProgress (progress);
                    setCurrentTime (TimeFormatter.formatMillis (progress));
                } else {
                    seekBar.setProgress (0);
                    setCurrentTime ("0:00");
                }

                // The duration is read again for the total label; 0 or less shows "0:00".
                total = audioService.getDuration ();
                if (total > 0) {
                    setTotalTime (TimeFormatter.formatMillis (total));
                } else {
                    setTotalTime ("0:00");
                }

                if (audioService.isPlaying ()) {
                    seekBar.postDelayed (progressRunnable, 1000L);
                }
            } else {
                // File is not playing, retrieve saved progress from the cache and set seekbar progress
                AudioItem item = playlist != null ? playlist.getItem (trackIndex) : null;
                if (cacheService != null && item != null) {
                    int savedPosition = cacheService.getInt (item.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress (savedPosition);
                        setCurrentTime (TimeFormatter.formatMillis (savedPosition));
                    } else {
                        seekBar.setProgress (0);
                        setCurrentTime ("0:00");
                    }
                } else {
                    // With no cache or no item, the time label keeps its old text and only the bar
                    // is reset.
                    seekBar.setProgress (0);
                }
            }

            // Only user drags act. They seek the service when it is at this track, update the
            // time, and store the position so getSeekPosition starts the next play there, even
            // while another track plays.
            seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
                @Override
                public void onStopTrackingTouch (SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch (SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSameAs (audioService.getPlaylist ());
                        boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
                        if (isSameTrack) {
                            audioService.seekTo (progress);
                        }

                        setCurrentTime (TimeFormatter.formatMillis (progress));

                        if (cacheService != null) {
                            cacheService.putInt (getCurrentUri (), progress);
                        }
                    }
                }
            });

            // Shows pause only when the service is playing this track; otherwise play.
            updatePlayButtons (audioService.isPlaying () && isSameTrack);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString (R.string.Podcast28562_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Podcast Episode";
    }

    /**
     * Wires the play and pause buttons and the container, and registers them for the context menu.
     * It fills colorIndex once, loads the banner ad, and makes the hardware volume keys control
     * the music stream. The toolbar tint then starts from the theme.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setToolbarTitle (R.string.Podcast28562_activity_title);

        if (playButton == null) {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener (playClickListener);
            registerForContextMenu (playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener (pauseClickListener);
            registerForContextMenu (pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById (R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu (buttonsView);
        }

        if (colorIndex == -1) {
            colorIndex = AnalyticsIds.getId (this, "com.mivorio.dev245803.app709825.Podcast28562");
        }

        if (savedInstanceState != null) {
            // Reads the track saved by onSaveInstanceState under "Track".
            trackIndex = savedInstanceState.getInt ("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack (trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent ();
            if (intent != null) {
                int intentTrackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
                playlist = Podcast28562_PlaylistManager.getCurrentPlaylist ();
                loadTrack (intentTrackIndex);
            }
        }

        AdHelper.loadBannerAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));

        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        applyToolbarColor (-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    /**
     * A colour of -1 leaves the control and header backgrounds unchanged. The tint still follows
     * titleTextColor, or the theme when that is -1.
     */
    @Override
    protected void onToolbarSwatchReady (int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;

            // Apply color to control layouts
            LinearLayout musicControls = (LinearLayout) findViewById (R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor (toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById (R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor (toolbarColor);
            }
        }

        applyToolbarColor (titleTextColor);
    }

    @Override
    protected void setContentView () {
        setContentView (R.layout.audio_episode_main);
    }

    /**
     * Only the header title is set while the cache service or playlist is missing. A remote,
     * uncached item gets download entries (gated by offlineCacheEnabled), cancel while queued or
     * downloading, stream, and pause or stop for this track. Other items get play unless already
     * playing here, plus pause and stop. Rewind needs progress above 0, and delete needs a cached
     * file.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu (menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle (R.string.audio_context_menu_title);

            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem (trackIndex);
                // Offer download options if the item is downloadable and not cached
                boolean offerDownload = false;
                if (item != null && item.isRemote ()) {
                    boolean isFileOnDevice = cacheService.isCached (getCurrentUri ());
                    if (!isFileOnDevice) {
                        offerDownload = true;
                    }
                }

                if (offerDownload) {
                    if (offlineCacheEnabled && canStartDownload (getCurrentUri ())) {
                        addMenuItem (menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem (menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading (getCurrentUri ())) {
                        addMenuItem (menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState currentState = resolveCacheState (getCurrentUri (), CacheItem.CacheState.NONE);
                    // Stream is offered only while the cache state is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING and PAUSED; for example, NONE, QUEUED and
                    // ERROR offer it.
                    boolean offerStream = currentState != CacheItem.CacheState.STREAMING &&
                        currentState != CacheItem.CacheState.DOWNLOADING &&
                        currentState != CacheItem.CacheState.DOWNLOADED &&
                        currentState != CacheItem.CacheState.PLAYING &&
                        currentState != CacheItem.CacheState.PAUSED;

                    if (offerStream) {
                        addMenuItem (menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackPlaying () && audioService.isPlaying ()) {
                        addMenuItem (menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying () && (audioService.isPlaying () || audioService.isPaused ())) {
                        addMenuItem (menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        if (!isCurrentTrackPlaying () || !audioService.isPlaying ()) {
                            addMenuItem (menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackPlaying () && audioService.isPlaying ()) {
                            addMenuItem (menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackPlaying () && (audioService.isPlaying () || audioService.isPaused ())) {
                            addMenuItem (menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With no audio service, isCurrentTrackPlaying is false, so the condition
                        // is decided before audioService is touched and Play is always added.
                        if (!isCurrentTrackPlaying () || !audioService.isPlaying ()) {
                            addMenuItem (menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Offer rewind if not at the beginning...
                if (seekBar != null && seekBar.getProgress () > 0) {
                    addMenuItem (menu, 18, R.string.audio_context_menu_rewind);
                }

                // Offer to delete if the downloaded file is on the device
                if (cacheService.isCached (this.getCurrentUri ())) {
                    addMenuItem (menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * The ids match those added in onCreateContextMenu. Download, cancel and delete go straight to
     * a bound cache service. Without it, download and delete send a start request to the cache
     * service, carrying the uri and, for download, the AUTOPLAY extra.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item) {
        switch (item.getItemId ()) {
        case 11: // Download and play
            if (cacheService != null) {
                cacheService.startDownload (getCurrentUri (), false, true);
            } else {
                Intent downloadIntent = new Intent ("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                downloadIntent.putExtra ("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri ());
                downloadIntent.putExtra ("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
                startService (downloadIntent);
            }

            getActivityTitleForAnalytics ();
            return true;

        case 12: // Download
            if (cacheService != null) {
                cacheService.startDownload (getCurrentUri (), false, false);
            } else {
                Intent downloadIntent = new Intent ("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                downloadIntent.putExtra ("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri ());
                downloadIntent.putExtra ("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                startService (downloadIntent);
            }
            return true;

        case 13: // Cancel download
            if (cacheService != null) {
                cacheService.cancelDownload (getCurrentUri ());
            }
            return true;

        case 14: // Stream
            playItem (PlayerType.STREAM);
            getActivityTitleForAnalytics ();
            return true;

        case 15: // Play
            playItem (playerType);
            getActivityTitleForAnalytics ();
            return true;

        case 16: // Pause
            if (isCurrentTrackPlaying ()) {
                pausePlayback ();
            }
            return true;

        case 17: // Stop
            if (isPlaylistActive ()) {
                startService (new Intent ("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext (), AudioService.class));
            }
            return true;

        case 18: // Rewind
            if (isPlaylistActive ()) {
                // The service rewinds, and the position stored for the playlist's current item
                // becomes 0. The seek bar resets only when that current item is this screen's
                // track.
                audioService.seekTo (0);
                if (cacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem ();
                    if (currentItem != null) {
                        cacheService.putInt (currentItem.uri, 0);
                    }
                }

                // Reset the seek bar...
                if (getSeekBar () != null && isCurrentTrackPlaying ()) {
                    seekBar.setProgress (0);
                    setCurrentTime ("0:00");
                }
            }
            return true;

        case 19: // Delete
            if (cacheService != null) {
                cacheService.deleteCachedFile (getCurrentUri ());
            } else {
                Intent deleteIntent = new Intent ("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
                deleteIntent.putExtra ("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri ());
                startService (deleteIntent);
            }
            return true;
        }

        return super.onContextItemSelected (item);
    }

    /**
     * Captures the items that updateMenuVisibility and updateGotoMenu change later, and removes
     * share while shareEnabled is false.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem (R.id.goto_current_track);
        downloadItem = menu.findItem (R.id.download);
        cancelDownloadItem = menu.findItem (R.id.cancel_download);
        deleteItem = menu.findItem (R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem (R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem (R.id.share);
        }

        return super.onCreateOptionsMenu (inflater, menu, true);
    }

    /**
     * Runs on each menu rebuild, so it has the final say over updateMenuVisibility. Go-to-track
     * shows when the playlists are the same and the current index is set and differs from this
     * track. Download, cancel and delete follow the cache state only while offlineCacheEnabled is
     * true; otherwise they are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isMatch = playlist.isSameAs (audioService.getPlaylist ());
                int currentIndex = playlist.getCurrentIndex ();
                goToTrackItem.setVisible (isMatch && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToTrackItem.setVisible (false);
            }
        }

        if (offlineCacheEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri ();
            AudioItem item = playlist.getItem (trackIndex);
            boolean isMediaFile = item != null && item.isRemote () && !cacheService.isCached (uri);
            if (downloadItem != null) {
                downloadItem.setVisible (isMediaFile && canStartDownload (uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible (isMediaFile && isQueuedOrDownloading (uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible (item != null && item.isRemote () && cacheService.isCached (getCurrentUri ()) ? true : false);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible (false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible (false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible (false);
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId ()) {
        // Jumps to the playlist's current track, or shows a toast when it has none (-1) or there
        // is no playlist.
        case R.id.goto_current_track:
            if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex ();
                if (currentIndex != -1) {
                    loadTrack (currentIndex);
                } else {
                    Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
                }
            } else {
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
            }
            return true;

        case R.id.preferences:
            startActivity (new Intent (this, PodcastPreferences.class));
            return true;

        case R.id.stop:
            // Sends STOP only when the service holds this playlist, so another playlist's playback
            // is never stopped from here.
            if (isPlaylistActive ()) {
                startService (new Intent ("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext (), AudioService.class));
            }
            return true;

        case R.id.rewind:
            if (isPlaylistActive ()) {
                audioService.seekTo (0);
                if (cacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem ();
                    if (currentItem != null) {
                        cacheService.putInt (currentItem.uri, 0);
                    }
                }

                // Reset the seek bar...
                if (getSeekBar () != null && isCurrentTrackPlaying ()) {
                    seekBar.setProgress (0);
                    setCurrentTime ("0:00");
                }
            }
            return true;

        case R.id.delete:
            if (cacheService != null) {
                cacheService.deleteCachedFile (getCurrentUri ());
            } else {
                Intent deleteIntent = new Intent ("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
                deleteIntent.putExtra ("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri ());
                startService (deleteIntent);
            }
            return true;

        case R.id.download:
            if (cacheService != null) {
                cacheService.startDownload (getCurrentUri (), false, false);
            } else {
                Intent downloadIntent = new Intent ("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                downloadIntent.putExtra ("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri ());
                downloadIntent.putExtra ("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                startService (downloadIntent);
            }
            return true;

        case R.id.cancel_download:
            if (cacheService != null) {
                cacheService.cancelDownload (getCurrentUri ());
            }
            return true;

        // Builds the title, then artist, album and an abbreviated date in parentheses joined by ",
        // ", then a space and the uri. For example, an item with an artist and a parseable date
        // but no album gives title, space, "(artist, date)", space, uri. Dates the parser rejects
        // are left out. Without a playlist the activity title is sent; with no item the text is
        // empty.
        case R.id.share:
            String playData = "";
            String activityTitle = getTitle ().toString ();

            if (playlist != null) {
                AudioItem audioItem = playlist.getItem (trackIndex);
                if (audioItem != null) {
                    String title = audioItem.title;
                    String artist = audioItem.artist;
                    String albumName = audioItem.album;
                    String dateString = audioItem.date;
                    boolean hasArtist = artist != null && artist.length () > 0;
                    boolean hasAlbumName = albumName != null && albumName.length () > 0;
                    // Parses once here only to decide whether a date part exists; the branches
                    // below parse again to format it.
                    boolean hasDate = dateString != null && dateString.length () > 0 && DateParser.parse (dateString) != null;
                    if (hasArtist || hasAlbumName || hasDate) {
                        title += " (";
                        if (hasArtist) {
                            title += artist;
                            if (hasAlbumName) {
                                title += ", " + albumName;
                            }
                            if (hasDate) {
                                Date date = DateParser.parse (dateString);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime (this, date.getTime (), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasAlbumName) {
                            title += albumName;
                            if (hasDate) {
                                Date date = DateParser.parse (dateString);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime (this, date.getTime (), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse (dateString);
                            if (date != null) {
                                title += DateUtils.formatDateTime (this, date.getTime (), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        title += ")";
                    }
                    title += " ";
                    title += audioItem.uri;
                    playData = title;
                }
            } else {
                playData = activityTitle;
            }

            Intent sendIntent = new Intent (Intent.ACTION_SEND);
            sendIntent.setType ("text/plain");
            sendIntent.putExtra (Intent.EXTRA_TEXT, getString (R.string.listening_to, playData));
            startActivity (sendIntent);
            return true;
        }

        return super.onOptionsItemSelected (item);
    }

    /**
     * Loads the playlist and track first, so the services' connection callbacks find them. It then
     * reads the play mode, binds both services, and registers the three receivers. syncSeekBar
     * runs last but does nothing until the audio service has connected, which is why the
     * connection callback calls it again.
     */
    @Override
    protected void onStart () {
        super.onStart ();

        if (playlist == null) {
            playlist = Podcast28562_PlaylistManager.getCurrentPlaylist ();
            playlist = Podcast28562_PlaylistManager.getCurrentPlaylist ();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack (trackIndex);
            } else {
                Intent intent = getIntent ();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1) {
                        loadTrack (intentTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode (this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the service if needed but does not start it;
            // only startAudio issues startService.
            Intent playIntent = new Intent ("com.mivorio.dev245803.app709825.audio.action.START", null, getApplicationContext (), AudioService.class);
            playIntent.putExtra ("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
            bindService (playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent ("com.mivorio.dev245803.app709825.AudioCache.action.START", null, getApplicationContext (), AudioCacheService.class);
            bindService (cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while null. unregisterReceivers clears them in onStop, so
        // every start registers a fresh set exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
            filter.addAction ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
            filter.addAction ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
            filter.addAction ("com.mivorio.dev245803.app709825.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null) {
                registerAppReceiver (audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS");
            filter.addAction ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
            filter.addAction ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver ();
            if (fileDownloaderReceiver != null) {
                registerAppReceiver (fileDownloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
            filter.addAction ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
            filter.addAction ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
            filter.addAction ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
            filter.addAction ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
            filter.addAction ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver ();
            if (cacheReceiver != null) {
                registerAppReceiver (cacheReceiver, filter);
            }
        }

        syncSeekBar ();
    }

    @Override
    protected void onPause () {
        super.onPause ();
    }

    @Override
    protected void onResume () {
        super.onResume ();
    }

    /**
     * Adopts the manager's current playlist when there is one and loads the requested track. A
     * missing TRACK_INDEX keeps the track already shown.
     */
    @Override
    protected void onNewIntent (Intent intent) {
        if (intent != null) {
            setIntent (intent);

            // Retrieve a saved instance of the current playlist
            Playlist savedPlaylist = Podcast28562_PlaylistManager.getCurrentPlaylist ();
            if (savedPlaylist != null) {
                this.playlist = savedPlaylist;
            }

            int intentTrackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
                loadTrack (intentTrackIndex);
            }
        }
    }

    /**
     * Saves the cache first, while the cache service may still be bound. If it is not bound, a
     * SAVE_CACHE request with the file name is sent instead. Both services are then unbound and
     * their flags cleared, so onStart binds again. The receivers are unregistered, and the cached
     * status and seek bar views are dropped so they are looked up again.
     */
    @Override
    protected void onStop () {
        super.onStop ();

        if (cacheService != null) {
            cacheService.saveCache ("Podcast28562_cache.dat");
        } else {
            Intent saveIntent = new Intent ("com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext (), AudioCacheService.class);
            saveIntent.putExtra ("com.mivorio.dev245803.app709825.extra.FILENAME", "Podcast28562_cache.dat");
            startService (saveIntent);
        }

        if (serviceBound || serviceBinding) {
            unbindService (serviceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService (cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        unregisterReceivers ();
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
        // Read back in onCreate under the same key.
        outState.putInt ("Track", trackIndex);
    }

    @Override
    public void onBackPressed () {
        finish ();
        super.onBackPressed ();
    }

    @Override
    protected boolean isDetailActivity () {
        return true;
    }

    @Override
    protected boolean isParentReachable () {
        return parentChecker.isParentReachable (this, "material");
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
    }

    /**
     * From API 33, the receiver is registered as not exported, so only broadcasts from this app
     * reach it. Older versions have no such flag and register it plainly.
     */
    private void registerAppReceiver (BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver (receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver (receiver, filter);
        }
    }

    /**
     * Unregisters and clears each receiver that is set, so a second call, or a call before any
     * registration, does nothing.
     */
    private void unregisterReceivers () {
        if (audioServiceReceiver != null) {
            unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver (fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver (cacheReceiver);
            cacheReceiver = null;
        }
    }

}
