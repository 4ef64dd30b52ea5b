/*
 * Drives the playback service through its start-command intents and through the instance its
 * binder holds, recording every broadcast it sends and checking states, track changes, cache
 * states and audio focus. setUp makes every source report a 3000 ms duration, registers one
 * receiver for the five broadcast actions, binds the cache service so that the service and the
 * assertions share one cache, and builds a two-item playlist. Time moves only through the main
 * looper: idle runs pending work, and finishTrack moves past a track's end. takeStates reads and
 * then clears the recorded broadcasts, so each check sees only what happened since the previous
 * call.
 */
package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The playback service through the intents and the binder as the screens use them, with the
 * download cache bound beside it and the device's stand-in media player.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix for the service's actions, extras and broadcast actions; each name is built
     * by appending to it.
     */
    private static final String P = "com.mivorio.dev245803.app709825.";
    private static final String FIRST = "http://127.0.0.1/first.mp3";
    private static final String SECOND = "http://127.0.0.1/second.mp3";
    /**
     * Every data source reports this duration through the media-info provider, and finishTrack
     * waits 100 ms beyond it so that completion has fired.
     */
    private static final int DURATION_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every intent the receiver gets, in arrival order; takeStates clears it, while received
     * and trackChanges only read it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService cache;
    private AudioService service;
    private Playlist playlist;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        // Prepare succeeds for every source with a 3000 ms duration unless an exception is
        // registered for that source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // By IntentFilter matching rules, broadcasts that carry the default category still match
        // this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each intent is kept whole so later checks can read its extras.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // bindService for the cache component now hands back this cache's binder, so the cache
        // states the tests read are the ones the playback service sets.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
        // Player type 2 is the value that takeStates requires on every STATE_CHANGED.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 2);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // Reaches the service the way a bound client does, through the reference its binder holds.
        service = ((ServiceBinder<AudioService>) created.onBind(start)).serviceRef.get();
        // Runs whatever creation posted to the main looper before the playlist is set.
        idle();

        // Two remote items with empty descriptions: FIRST is index 0 ("Episode 1") and SECOND is
        // index 1 ("Episode 2").
        playlist = new Playlist.PlaylistExpander("Podcast28558", "Podcast").expand(new String[] {FIRST, SECOND},
                new String[] {"Episode 1", "Episode 2"}, new String[] {"", ""}, new String[] {"remote", "remote"}).build();
        service.setPlaylist(playlist);
        service.playerType = 2;
        // The cache-state assertions in the tests depend on the cache being switched on here.
        service.setUseCache(true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls onStartCommand directly and then drains the looper. A negative index sends no index or
     * player-type extras, which leaves the choice of item to the service.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    private void finishTrack() {
        // Advancing 3100 ms of looper time takes the player past its 3000 ms end and runs the
        // completion handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MILLIS + 100));
    }

    private List<Intent> received(String action) {
        return broadcasts.stream().filter(intent -> intent.getAction().equals(P + "broadcast." + action))
                .collect(Collectors.toList());
    }

    /** Each STATE_CHANGED as "state uri", and forgets the broadcasts so far. */
    private List<String> takeStates() {
        // The state name is parsed back through PlaybackState.valueOf, so an unknown name fails
        // the test, as does a player type other than 2.
        List<String> states = received("STATE_CHANGED").stream().map(intent -> {
            assertEquals(2, intent.getIntExtra(P + "extra.PLAYER_TYPE", 0));
            AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
            return AudioService.PlaybackState.valueOf(intent.getStringExtra(P + "extra.STATE")) + " " + item.uri;
        }).collect(Collectors.toList());
        // All kinds of broadcast are cleared, so a trackChanges call after this sees only later
        // TRACK_CHANGED intents.
        broadcasts.clear();
        return states;
    }

    /**
     * A TRACK_CHANGED without an index reads as -1.
     */
    private List<Integer> trackChanges() {
        return received("TRACK_CHANGED").stream().map(intent -> intent.getIntExtra(P + "extra.TRACK_INDEX", -1))
                .collect(Collectors.toList());
    }

    @Test
    public void playPreparesAndPlaysTheItemThenMovesOnAndStopsAtTheEnd() {
        // One PLAY of index 0 gives one track change and Preparing then Playing, and the cache
        // marks the remote item as streaming.
        play(0);

        assertEquals(Arrays.asList(0), trackChanges());
        assertEquals(Arrays.asList("Preparing " + FIRST, "Playing " + FIRST), takeStates());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("Episode 1", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertEquals(CacheItem.CacheState.STREAMING, cache.getType(FIRST));
        assertEquals(DURATION_MILLIS, service.getDuration());

        // After 1500 ms of playback, the latest position broadcast names FIRST and is at least
        // 1000 ms in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent position = received("POSITION_CHANGED").get(received("POSITION_CHANGED").size() - 1);
        assertEquals(FIRST, position.getStringExtra(P + "extra.FILE"));
        assertTrue(position.getIntExtra(P + "extra.SEEK_POSITION", 0) >= 1000);

        // When FIRST ends, the service moves to SECOND by itself and the cache marks FIRST as
        // stopped.
        finishTrack();
        assertEquals(Arrays.asList(1), trackChanges());
        assertEquals(Arrays.asList("Preparing " + SECOND, "Playing " + SECOND), takeStates());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(CacheItem.CacheState.STOPPED, cache.getType(FIRST));

        // SECOND is the last item and there is nothing after it, so the service stops there and
        // resets the now-playing text.
        finishTrack();
        assertEquals(Arrays.asList("Stopped " + SECOND), takeStates());
        assertEquals(CacheItem.CacheState.STOPPED, cache.getType(SECOND));
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void pauseResumesWhereItWasAndStopStops() {
        play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Drops the broadcasts of the first 1000 ms so that only the pause is checked.
        takeStates();

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused " + FIRST), takeStates());
        assertEquals(CacheItem.CacheState.PAUSED, cache.getType(FIRST));
        int position = service.getPosition();
        // A PLAY after a pause resumes at the stored position instead of starting over.
        play(0);
        assertEquals(Arrays.asList("Playing " + FIRST), takeStates());
        assertEquals(position, service.getPosition());

        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped " + FIRST), takeStates());
        // other apps get the audio focus back
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void playStartsAtTheSeekPosition() {
        // Index 1 with SEEK_TO 1200 starts the second item 1200 ms in; the player-type extra is
        // left out here.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, service.getClass())
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.SEEK_TO", 1200), 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals(1200, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        // a PLAY without an index plays the current item, the first when there is none
        send(service.getPlayAction(), -1);
        send(service.getNextAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(SECOND, service.getCurrentItem().uri);

        send(service.getNextAction(), -1);
        send(service.getPreviousAction(), -1);
        // The broadcasts are never cleared in this test, so the list is 0 from the first PLAY, 1
        // from NEXT and 0 from PREVIOUS; the second NEXT, made at the last item, adds nothing.
        assertEquals(Arrays.asList(0, 1, 0), trackChanges());
        assertEquals(FIRST, service.getCurrentItem().uri);
    }

    @Test
    public void repeatOfOneTrackReplaysIt() {
        // In ONE_TRACK mode the end of FIRST prepares FIRST again and sends no TRACK_CHANGED.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        takeStates();

        finishTrack();
        assertEquals(Arrays.asList("Preparing " + FIRST, "Playing " + FIRST), takeStates());
        assertTrue(trackChanges().isEmpty());
    }

    @Test
    public void aSourceThatFailsGivesAnError() {
        // Setting FIRST as the data source now throws, so the service reports an error with the
        // item's title and goes from Preparing to Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FIRST), new IOException("unreachable"));
        play(0);

        Intent error = received("ERROR").get(0);
        assertEquals("Unable to play Episode 1", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing " + FIRST, "Stopped " + FIRST), takeStates());
    }

    @Test
    public void aDownloadedItemPlaysFromItsFile() throws IOException {
        File file = new File(app.getFilesDir(), "second.mp3");
        assertTrue(file.createNewFile());
        // Stores a path and a true flag under SECOND's URL in the cache. Because the URL itself is
        // made to fail, playback only succeeds if the service uses the file.
        cache.putString(SECOND, file.getPath());
        cache.putBoolean(SECOND, true);
        ShadowMediaPlayer.addException(DataSource.toDataSource(SECOND), new IOException("offline"));

        play(1);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingFromCache());
        assertFalse(service.isStreaming());
        assertEquals(CacheItem.CacheState.PLAYING, cache.getType(SECOND));
    }

    @Test
    public void aLossOfAudioFocusPausesUntilItComesBack() {
        play(0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        takeStates();

        // A transient loss pauses playback and a later gain resumes it, and each step sends one
        // state broadcast.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertEquals(Arrays.asList("Paused " + FIRST), takeStates());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertEquals(Arrays.asList("Playing " + FIRST), takeStates());
    }
}
