package com.mivorio.dev245803.app709825;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the playlist a screen hands it with setPlaylist. Intents
 * START, PLAY, PAUSE, STOP, NEXT and PREVIOUS drive it; it reports what it does as
 * STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts,
 * and keeps the current index and state in the playlist itself, so screens sharing that playlist
 * show them. A remote item plays from its downloaded file when the AudioCacheService has one; with
 * setUseCache(true) the cache also holds each item's play state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FocusListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.mivorio.dev245803.app709825.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev245803.app709825.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev245803.app709825.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev245803.app709825.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev245803.app709825.audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev245803.app709825.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev245803.app709825.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev245803.app709825.extra.SEEK_TO";
    private static final long POSITION_INTERVAL_MILLIS = 1000;
    private static final float DUCK_VOLUME = 0.2f;

    ///// members ////////////////////////////////////////////////////////////////

    /** Set by the screens: which of their players drives the service (2 for the podcast screens). */
    public int playerType;
    public PlaybackState playbackState = PlaybackState.Stopped;
    /** The index of the item being played, -1 before the first. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private boolean useCache;
    private boolean prepared;
    private boolean streaming;
    private boolean playingFromCache;
    private boolean pausedByFocusLoss;
    /** Milliseconds to seek to once the item is prepared. */
    private int pendingSeek;

    private MediaPlayer player;
    private AudioFocusHandler focusHandler;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioCacheService audioCacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
        }
    };

    /** Reports the position each second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };


    ///// public api /////////////////////////////////////////////////////////////

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Whether remote items play from their downloaded files when the cache has them. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The item played last; the empty item before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Milliseconds, or -1 when no item is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or 0 when no item is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int millis) {
        if (prepared) {
            // MediaPlayer seeks asynchronously: the position is told once the seek is done.
            player.seekTo(millis);
        } else {
            pendingSeek = millis;
        }
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** The title of the item being played, or R.string.no_track when none is. */
    public String getNowPlayingText() {
        if (!isActive()) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** An item is being played, prepared or paused. */
    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    /** The media is prepared, so position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlayingFromCache() {
        return isActive() && playingFromCache;
    }

    public boolean isStreaming() {
        return isActive() && streaming;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }


    ///// playback ///////////////////////////////////////////////////////////////

    /**
     * Plays the playlist's item at index (-1: its current item, or its first) from seekTo ms (-1: none);
     * a prepared current item resumes.
     */
    private void play(int index, int seekTo) {
        if (index < 0 && playlist != null) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        if (prepared && index == currentTrackIndex && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            start();
            return;
        }
        playlist.setCurrentIndex(index);
        pendingSeek = seekTo;
        playCurrent();
    }

    /** Prepares the playlist's current item; onPrepared starts it. */
    private void playCurrent() {
        int index = playlist.getCurrentIndex();
        if (playbackState != PlaybackState.Stopped && !AudioItem.areSame(playlist.getItem(index), currentItem)) {
            putCacheState(PlaybackState.Stopped);
        }
        currentItem = playlist.getItem(index);
        prepared = false;
        streaming = false;
        playingFromCache = false;
        if (index != currentTrackIndex) {
            currentTrackIndex = index;
            Intent intent = newBroadcast("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            sendBroadcast(intent);
        }
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        try {
            player.reset();
            String cachedPath = getCachedPath(currentItem);
            if (currentItem.isAsset()) {
                String path = playlist.folder == null || playlist.folder.length() == 0
                        ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else if (cachedPath != null) {
                playingFromCache = true;
                player.setDataSource(cachedPath);
            } else {
                streaming = currentItem.isRemote();
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The downloaded file of a remote item, or null when it is to be streamed. */
    private String getCachedPath(AudioItem item) {
        if (useCache && audioCacheService != null && item.isRemote() && audioCacheService.isCached(item.uri)) {
            String path = audioCacheService.getString(item.uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** Starts the prepared item once audio focus is granted; without focus it stays paused. */
    private void start() {
        pausedByFocusLoss = false;
        if (focusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            player.start();
            setState(PlaybackState.Playing);
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
        }
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        player.reset();
        prepared = false;
        focusHandler.audioManager.abandonAudioFocus(focusHandler);
        setState(PlaybackState.Stopped);
        sendBroadcast(newBroadcast("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    /** Next (forward) or previous track at the user's request; nothing at an end of the list. */
    private void skip(boolean forward) {
        if (playlist != null && (forward ? playlist.advance(Playlist.AdvanceType.MANUAL) : playlist.previous())) {
            pendingSeek = 0;
            playCurrent();
        }
    }

    /** Stops, then reports that the current item could not be played. */
    private void fail() {
        stop();
        Intent intent = newBroadcast("com.mivorio.dev245803.app709825.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, currentItem.title != null && currentItem.title.length() > 0
                        ? currentItem.title : currentItem.uri));
        sendBroadcast(intent);
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        putCacheState(state);
        Intent intent = newBroadcast("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev245803.app709825.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    /** Writes the current item's play state into the cache, which the screens show; none while preparing. */
    private void putCacheState(PlaybackState state) {
        if (useCache && audioCacheService != null && currentItem.uri != null && state != PlaybackState.Preparing) {
            audioCacheService.putType(currentItem.uri, state == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : state == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
    }

    private void broadcastPosition() {
        Intent intent = newBroadcast("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
        intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", player.getCurrentPosition());
        intent.putExtra("com.mivorio.dev245803.app709825.extra.FILE", currentItem.uri);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }


    ///// player and focus callbacks ////////////////////////////////////////////

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        // A pause while preparing leaves the item prepared but paused.
        if (playbackState == PlaybackState.Preparing) {
            start();
        }
    }

    /** Moves on by the playlist's repeat and shuffle modes, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        prepared = false;
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            pendingSeek = 0;
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onFocusGained() {
        player.setVolume(1f, 1f);
        if (pausedByFocusLoss && playbackState == PlaybackState.Paused) {
            start();
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else if (playbackState == PlaybackState.Playing) {
            pause();
            pausedByFocusLoss = true;
        }
    }


    ///// service stuff //////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(mediaPlayer -> broadcastPosition());
        focusHandler = new AudioFocusHandler(this, this);
        bindService(new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            play(index, intent.getIntExtra(EXTRA_SEEK_TO, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        }
        // START only brings the service up.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        if (playbackState != PlaybackState.Stopped) {
            stop();
        }
        player.release();
        unbindService(cacheConnection);
    }
}
