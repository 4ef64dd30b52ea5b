package com.mivorio.dev245803.app709825;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Podcast episode list. An expandable playlist is loaded, expanded and saved by
 * Podcast28561_PlaylistManager, whose actions and broadcasts are named by its constants; a fixed
 * one is built from the resource arrays here. AudioService plays and AudioCacheService downloads;
 * both are bound while the screen is started. Track info comes back through Podcast28561$15
 * (a stream's status page) and Podcast28561$16 (a file's tags).
 */
public class Podcast28561 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.EpisodeMenuListener {
    private static final String PLAYLIST_FILE = "Podcast28561_playlist.json";
    private static final String CACHE_FILE = "Podcast28561_cache.dat";
    private static final String EXTRA = "com.mivorio.dev245803.app709825.extra.";
    private static final String AUDIO = "com.mivorio.dev245803.app709825.broadcast.";
    private static final String CACHE = "com.mivorio.dev245803.app709825.AudioCache.";
    private static final String RINGTONE = "com.mivorio.dev245803.app709825.SetRingtoneService.";
    /** One day in ms: the oldest playlist file that is loaded. */
    private static final long ONE_DAY = 86400000L;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /** The uri of the last stream whose status page could not be read; written by the fetch's callback. */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean refreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TextView trackTitleView;
    private String statusText;
    /** -1 means no set-as-sound request is pending. */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private Toast toast = null;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean downloadEnabled = false;
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                // A service holding another, non-empty list keeps playing it untouched
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    updateListView();
                }
                if (playlist == audioService.getPlaylist()) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                startCacheSync();
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // This screen's own cache file, before anything is looked up in it
            audioCacheService.selectCache(CACHE_FILE);
            adapter().setCacheStore(audioCacheService);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
            adapter().setCacheStore((CacheStore) null);
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int actionBarTextColor) {
    }

    private PodcastListAdapter adapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28561));
        }
        return (PodcastListAdapter) recyclerView.getAdapter();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setToolbarTitle(R.string.Podcast28561_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            if (icicle.getString("StatusText") != null) {
                showStatusText(icicle.getString("StatusText"));
            }
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            refreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        // While the manager loads or expands, its broadcast brings the playlist
        if (Podcast28561_PlaylistManager.isLoadingOrExpanding(this)) {
            if (icicle == null) {
                refreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28561_track_types, R.array.Podcast28561_track_files);
            }
            if (Podcast28561_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28561_track_types, R.array.Podcast28561_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // Any saved file does after a track info dialog was showing or being fetched
                startPlaylistLoad(showingTrackInfo || trackInfoItem != null ? 0L : ONE_DAY);
            } else {
                playlist = playlistHeader().fromResources(this, R.array.Podcast28561_track_files, R.array.Podcast28561_track_titles,
                        R.array.Podcast28561_track_descriptions, R.array.Podcast28561_track_types).build();
                updateListView();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** The same header for the fixed list and for the manager's expansion. */
    private Playlist.PlaylistExpander playlistHeader() {
        Playlist.PlaylistExpander header = new Playlist.PlaylistExpander(this);
        header.id = "Podcast28561/podcast_playlist_709825_245803_28561";
        header.expandMode = Playlist.ExpandMode.MANUAL;
        header.shuffleMode = resolveShuffleMode();
        header.repeatMode = Playlist.RepeatMode.OFF;
        header.className = "com.mivorio.dev245803.app709825.Podcast28561_Episode";
        return header;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        return audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(Podcast28561_PlaylistManager.LOAD_ACTION, null, this, Podcast28561_PlaylistManager.class);
        intent.putExtra(Podcast28561_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Podcast28561_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Podcast28561_PlaylistManager.setPlaylist(playlist);
        startService(new Intent(Podcast28561_PlaylistManager.SAVE_ACTION, null, this, Podcast28561_PlaylistManager.class)
                .putExtra(Podcast28561_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
    }

    /** The manager expands a new header from the arrays and saves it; the list changes on PLAYLIST_EXPANDED. */
    private void expandPlaylist() {
        Podcast28561_PlaylistManager.setPlaylist(playlistHeader().build());
        Intent intent = new Intent(Podcast28561_PlaylistManager.EXPAND_ACTION, null, getApplicationContext(), Podcast28561_PlaylistManager.class);
        intent.putExtra(Podcast28561_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast28561_track_files);
        intent.putExtra(Podcast28561_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast28561_track_titles);
        intent.putExtra(Podcast28561_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast28561_track_descriptions);
        intent.putExtra(Podcast28561_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast28561_track_types);
        intent.putExtra(Podcast28561_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Podcast28561_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshProgress();
    }

    /** Shows the playlist and scrolls to the row kept under "listIndex". */
    private void updateListView() {
        adapter().setPlaylist(playlist);
        if (audioCacheService != null) {
            adapter().setCacheStore(audioCacheService);
        }
        layoutManager.scrollToPosition(getPreferences(0).getInt("listIndex", 0));
    }

    private void redrawRows() {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void saveListPosition() {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        SharedPreferences.Editor editor = getPreferences(0).edit().putInt("listIndex", Math.max(position, 0));
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name()).putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private boolean isPlayingThisPlaylist() {
        return playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onEpisodeClick(int position) {
        if (position >= 0) {
            Podcast28561_PlaylistManager.setPlaylist(playlist);
            AdHelper.showInterstitial(this, new DeferredIntentLaunch(this, newEpisodeIntent(position)));
        }
    }

    private Intent newEpisodeIntent(int position) {
        return new Intent(this, Podcast28561_Episode.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", position);
    }

    /**
     * Entries carry the action as their group (4 share, 11 download and play, 12 download,
     * 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete) and the row as their id.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu contextMenu, int position) {
        AudioItem track = playlist == null ? null : playlist.getItem(position);
        if (track == null) {
            return;
        }
        contextMenu.setHeaderTitle(track.title);
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getType(track.uri);
            boolean cached = audioCacheService.isCached(track.uri);
            boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            boolean busy = state == CacheItem.CacheState.DOWNLOADING || state == CacheItem.CacheState.DOWNLOADED
                    || state == CacheItem.CacheState.PLAYING;
            if (track.isRemote() && !track.type.isLiveStream() && !cached) {
                if (downloadEnabled && !busy && state != CacheItem.CacheState.QUEUED) {
                    if (state != CacheItem.CacheState.STREAMING) {
                        contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (!busy && state != CacheItem.CacheState.STREAMING) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                if (current && audioService.isPlaying()) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
            } else {
                AudioService.PlaybackState playerState = playlist.playbackState;
                if (!current || playerState != AudioService.PlaybackState.Playing) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (current && (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && playerState != AudioService.PlaybackState.Stopped) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
            }
            if ((current ? audioService.getPosition() : audioCacheService.getInt(track.uri)) > 0) {
                contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (cached) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        int group = item.getGroupId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem track = playlist == null ? null : playlist.getItem(position);
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);

        if (group >= 1 && group <= 3) {
            boolean[] allowed = {ringtoneAllowed, notificationAllowed, alarmAllowed};
            if (allowed[group - 1]) {
                if (canWriteSettings()) {
                    requestStoragePermission(group, position);
                } else {
                    requestSettingsPermission(group, position);
                }
            }
        } else if (group == 4) {
            if (shareEnabled && track != null) {
                startShare(getString(R.string.listening_to, describeTrack(track)));
            }
        } else if (group == 6) {
            // The progress dialog starts the fetch for trackInfoItem in onPrepareDialog
            if (track != null) {
                trackInfoItem = track;
                showDialog(3);
            }
        } else if (group == 11 || group == 12) {
            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(track.uri, false, group == 11);
                } else {
                    startService(new Intent(CACHE + "action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                            .putExtra(EXTRA + "FROM_URI", track.uri).putExtra(EXTRA + "AUTOPLAY", group == 11));
                }
            }
        } else if (group == 13) {
            if (track != null && audioCacheService != null) {
                audioCacheService.cancelDownload(track.uri);
            }
        } else if (group == 14 || group == 15) {
            playTrackAt(position);
        } else if (group == 16 || group == 17) {
            if (current) {
                audioService.playerType = 2;
                audioService.setUseCache(true);
                startService(new Intent(group == 16 ? audioService.getPauseAction() : audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (group == 18) {
            // Rewind: the playing track is sought to its start, and the saved position is 0
            if (track != null) {
                if (current) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    audioService.seekTo(0);
                }
                if (audioCacheService != null) {
                    audioCacheService.putInt(track.uri, 0);
                }
                redrawRows();
            }
        } else if (group == 19) {
            if (track != null && audioCacheService != null) {
                audioCacheService.deleteCachedFile(track.uri);
            } else if (track != null) {
                startService(new Intent(CACHE + "action.DELETE", null, getApplicationContext(), AudioCacheService.class)
                        .putExtra(EXTRA + "FROM_URI", track.uri));
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /** Plays the row from the position the cache keeps for it. */
    private void playTrackAt(int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        playlist.setCurrentIndex(position);
        if (audioService != null) {
            AudioItem track = playlist.getItem(position);
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA + "TRACK_INDEX", position);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
            int savedPosition = audioCacheService != null ? audioCacheService.getInt(track.uri) : -1;
            if (savedPosition >= 0) {
                intent.putExtra(EXTRA + "SEEK_TO", savedPosition);
            }
            startService(intent);
            bindAudioService();
        }
    }

    /** Transport buttons: previous and next move the list's cursor when the service plays another list. */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA + "TRACK_INDEX", playlist == null ? 0 : Math.max(0, playlist.getCurrentIndex()));
            intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
            startService(intent);
        } else if ((id == R.id.pause || id == R.id.stop) && audioService != null) {
            startService(new Intent(id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev || id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                }
                redrawRows();
            }
        } else if (id == R.id.indicator_repeat) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
        if (!shareEnabled) {
            menu.removeItem(R.id.share);
        }
        refreshMenuItem = refreshAction ? menu.findItem(R.id.refresh) : null;
        if (!refreshAction) {
            menu.removeItem(R.id.refresh);
        } else if (progressPending) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            gotoItem.setVisible(isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.share:
                startShare(nowPlayingText());
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                return true;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    return super.onOptionsItemSelected(item);
                }
                setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                        : item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.goto_current_track:
                // Straight to the episode, with no interstitial
                if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                    Podcast28561_PlaylistManager.setPlaylist(playlist);
                    startActivity(newEpisodeIntent(playlist.getCurrentIndex()));
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** What the service plays, else this list's current track; empty when neither. */
    private String nowPlayingText() {
        if (audioService != null && audioService.isActive()) {
            String playing = audioService.getNowPlayingText();
            boolean hasTitle = playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track));
            return (hasTitle ? getString(R.string.listening_to, playing) + " " : "") + audioService.getCurrentItem().uri;
        }
        AudioItem track = playlist == null ? null : playlist.getCurrentItem();
        return track == null ? "" : getString(R.string.listening_to, describeTrack(track));
    }

    /** "Title (Artist, Album, Date) uri", or the uri alone for a track without a title. */
    private String describeTrack(AudioItem track) {
        StringBuilder details = new StringBuilder();
        String date = track.date;
        Date parsed = date == null || date.isEmpty() ? null : DateParser.parse(date);
        if (parsed != null) {
            date = DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        }
        for (String detail : new String[] {track.artist, track.album, date}) {
            if (detail != null && !detail.isEmpty()) {
                details.append(details.length() == 0 ? " (" : ", ").append(detail);
            }
        }
        if (track.title == null || track.title.isEmpty()) {
            return track.uri == null ? "" : track.uri;
        }
        return track.title + (details.length() > 0 ? details + ")" : "") + " " + track.uri;
    }

    /** Without a text the app's name is shared. */
    private void startShare(String text) {
        if (text.isEmpty()) {
            text = getString(R.string.listening_to, AnalyticsIds.getName(this, AnalyticsIds.getId(this)));
        }
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getSharedPreferences("com.mivorio.dev245803.app709825.SoundBoardActivity", 0).edit().putString("REPEAT_MODE", mode.name()).commit();
        if (text != null && text.length() > 0) {
            // One toast, so quick taps replace its text
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    private void showRefreshProgress() {
        progressPending = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
        }
    }

    private void hideRefreshProgress() {
        progressPending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
    }

    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
    }

    /** An expanded playlist is expanded again, a saved one reloaded. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast28561_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindAudioService();
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(CACHE + "action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {"DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "LOADED", "CANCELLED", "ERROR"}) {
                filter.addAction(CACHE + "broadcast." + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(cacheReceiver = new AudioCacheServiceReceiver(), filter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
                filter.addAction(AUDIO + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(audioReceiver = new AudioServiceReceiver(), filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
            filter.addAction(RINGTONE + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(ringtoneReceiver = new SetRingtoneReceiver(), filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(Podcast28561_PlaylistManager.LOAD_SUCCESS_BROADCAST);
            filter.addAction(Podcast28561_PlaylistManager.LOAD_FAILED_BROADCAST);
            filter.addAction(Podcast28561_PlaylistManager.SAVE_SUCCESS_BROADCAST);
            filter.addAction(Podcast28561_PlaylistManager.EXPAND_SUCCESS_BROADCAST);
            filter.addAction(Podcast28561_PlaylistManager.LOAD_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            registerReceiver(playlistReceiver = new PlaylistManagerReceiver(), filter);
        }
    }

    private void bindAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, this, AudioService.class);
            bindService(intent.putExtra(EXTRA + "PLAYER_TYPE", 2), audioConnection, BIND_AUTO_CREATE);
        }
    }

    /** Undoes onStart; the playlist is saved first unless the manager is saving or expanding it. */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast28561_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
        }
        audioServiceBound = audioServiceBinding = false;
        adapter().setCacheStore((CacheStore) null);
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        cacheBound = cacheBinding = false;
        unregisterReceiver(cacheReceiver);
        unregisterReceiver(audioReceiver);
        unregisterReceiver(ringtoneReceiver);
        unregisterReceiver(playlistReceiver);
        cacheReceiver = null;
        audioReceiver = null;
        ringtoneReceiver = null;
        playlistReceiver = null;
        trackTitleView = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        clearLoading();
        audioService = null;
    }

    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Brings the cache's entries in line with the disk and the player: a missing file loses its
     * downloaded flag, queued downloads start when auto-download is on, tracks marked as playing
     * that the player is not on are stopped, and the playing track takes the player's state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist list = playlist;
            AudioCacheService cache = audioCacheService;
            AudioService player = audioService;
            boolean changed = false;
            if (list == null || cache == null) {
                return false;
            }
            boolean ownPlaylist = player != null && list.isSameAs(player.getPlaylist());
            AudioItem playing = ownPlaylist ? player.getCurrentItem() : AudioItem.empty();
            for (int i = 0; i < list.size() && !isCancelled(); i++) {
                AudioItem track = list.getItem(i);
                CacheItem entry = cache.contains(track.uri) ? cache.getItem(track.uri) : null;
                boolean isPlaying = track.matches(playing);
                if (entry != null && entry.downloaded && !(NetworkPolicy.canVerifyDownloads() && new File(cache.getPath(track.uri)).exists())) {
                    cache.putBoolean(track.uri, false);
                    changed = true;
                }
                if (entry != null && entry.state == CacheItem.CacheState.QUEUED && NetworkPolicy.isAutoDownloadEnabled()) {
                    if (track.isRemote() && !track.type.isLiveStream()) {
                        cache.startDownload(track.uri, false, false);
                    }
                } else if (entry != null && !isPlaying && (entry.state == CacheItem.CacheState.PLAYING || entry.state == CacheItem.CacheState.STREAMING)) {
                    cache.putType(track.uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                }
                if (isPlaying && player.isPlaying()) {
                    cache.putType(track.uri, player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    changed = true;
                } else if (isPlaying && player.isPaused()) {
                    cache.putType(track.uri, CacheItem.CacheState.PAUSED);
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (changed) {
                redrawRows();
            }
        }
    }

    /**
     * The list takes a loaded or expanded playlist from the service if that plays it, at the
     * service's track and state. A service playing something else is left alone.
     */
    private void loadFromService(Playlist newPlaylist) {
        if (audioService == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() > 0) {
            if (!servicePlaylist.isSameInstance(playlist) && !servicePlaylist.isSameAs(newPlaylist)) {
                return;
            }
            int index = newPlaylist.indexOf(audioService.getCurrentItem());
            newPlaylist.setCurrentIndex(index == -1 ? newPlaylist.indexOfUri(audioService.getCurrentItem().uri) : index);
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    // Track info: dialog 2 shows it, dialog 3 is the progress while it is fetched

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            clearLoading();
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Showing dialog 3 starts the fetch for trackInfoItem: a live stream's status page (not again
     * for the last bad one), an asset's own tags, or a remote file's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            refreshTrackInfoFields();
            return;
        }
        final AudioItem track = trackInfoItem;
        if (id != 3) {
            return;
        }
        if (track == null) {
            handler.post(new Podcast28561$18(this));
        } else if (track.type.isLiveStream() && !isNewBadHtml(track.uri)) {
            showTrackInfo(track, ShoutcastInfo.empty());
        } else if (track.type.isLiveStream()) {
            StreamInfoTask streamInfo = new StreamInfoTask(new Podcast28561$15(this, track));
            trackInfoTask = streamInfo;
            streamInfo.execute(track.uri);
        } else if (track.isAsset()) {
            String folder = playlist.folder;
            try {
                ShoutcastTask tags = new ShoutcastTask(new Podcast28561$16(this, track));
                tags.execute(getAssets().openFd(folder == null || folder.isEmpty() ? track.uri : folder + "/" + track.uri));
                trackInfoTask = tags;
            } catch (IOException e) {
                clearLoading();
                handler.post(new Podcast28561$17(this, track));
            }
        } else {
            DownloadInfoTask tags = new DownloadInfoTask(new Podcast28561$16(this, track));
            trackInfoTask = tags;
            tags.execute(track.uri);
        }
    }

    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** A stream's status page, or none (null or empty), for the track; the dialog work runs on the handler's thread. */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                clearLoading();
                String lineSeparator = System.getProperty("line.separator");
                boolean hasInfo = info != null && info != ShoutcastInfo.empty();
                trackInfoTitle = hasInfo && info.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + info.getSongTitle() : track.title;
                trackInfoShoutcast = !hasInfo ? "" : new StringBuilder()
                        .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                        .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                        .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                        .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = track.description;
                refreshTrackInfoFields();
                showingTrackInfo = true;
                prepareTrackInfoDialog();
                showDialog(2);
            }
        });
    }

    /** No fetch is running any more. */
    void clearLoading() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The dialog opens at the top for a new track. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Puts the fields into the dialog once it exists; an empty section is hidden with its heading and line. */
    void refreshTrackInfoFields() {
        if (trackInfoView == null || !showingTrackInfo) {
            return;
        }
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        title.setText(trackInfoTitle == null || trackInfoTitle.isEmpty() ? getString(R.string.track_has_no_title) : trackInfoTitle);
        int[][] sections = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};
        String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        for (int s = 0; s < sections.length; s++) {
            boolean visible = values[s] != null && !values[s].isEmpty();
            for (int viewId : sections[s]) {
                trackInfoView.findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            ((TextView) trackInfoView.findViewById(sections[s][2])).setText(visible ? values[s] : "");
        }
        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        final int scrollY = trackInfoScrollY;
        // After the layout pass, so that there is text to scroll
        scrollView.post(new Runnable() {
            @Override
            public final void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });
    }

    // Setting a track as ringtone (1), notification sound (2) or alarm sound (3)

    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void forgetPermissionRequest() {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /** The user confirms, then allows writing settings on the system screen (request 50). */
    private void requestSettingsPermission(int permissionId, int position) {
        pendingPermissionRequest = permissionId;
        pendingTrackIndex = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                            .setData(Uri.parse("package:com.mivorio.dev245803.app709825")), 50);
                } else {
                    forgetPermissionRequest();
                }
            }
        });
    }

    /** The storage permission, asked with the sound's number as request code. */
    private void requestStoragePermission(final int permissionId, int position) {
        pendingPermissionRequest = permissionId;
        pendingTrackIndex = position;
        final String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (android.support.v4.content.a_2.checkSelfPermission(this, permission[0]) == PackageManager.PERMISSION_GRANTED) {
            setMediaAsSound(position, permissionId);
            forgetPermissionRequest();
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission[0])) {
            ActivityCompat.requestPermissions(this, permission, permissionId);
        } else {
            showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Podcast28561.this, permission, pendingPermissionRequest);
                    } else {
                        forgetPermissionRequest();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode < 1 || requestCode > 3) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setMediaAsSound(pendingTrackIndex, requestCode);
        }
        forgetPermissionRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50 && canWriteSettings() && pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
            requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
        } else if (requestCode == 50) {
            forgetPermissionRequest();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** SetRingtoneService sets it; refused for no storage, a live stream, or a ringtone without a phone. */
    private void setMediaAsSound(int position, int sound) {
        int soundType = sound == 3 ? RingtoneManager.TYPE_ALARM : sound;
        String soundName = getString(sound == 1 ? R.string.ringtone : sound == 2 ? R.string.notification_sound : R.string.alarm_sound);
        AudioItem track = playlist == null ? null : playlist.getItem(position);
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (track.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
        } else if (sound == 1 && telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            startService(new Intent(this, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", track)
                    .putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder).putExtra(RINGTONE + "RINGTONE_TYPE", soundType));
        }
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener) {
        new android.support.v7.app.c.a(this).b(message).a(listener).b(listener).a(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                forgetPermissionRequest();
            }
        }).b().show();
    }

    /** Its replies are not shown. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED: the manager's playlist, with repeat off and this screen's shuffle mode,
     * goes to the service and the list (a loaded one is saved again). NOT_LOADED: expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = Podcast28561_PlaylistManager.LOAD_SUCCESS_BROADCAST.equals(action);
            boolean expanded = Podcast28561_PlaylistManager.EXPAND_SUCCESS_BROADCAST.equals(action);
            if (loaded || expanded) {
                Playlist received = Podcast28561_PlaylistManager.getPlaylist();
                if (received != null) {
                    received.repeatMode = Playlist.RepeatMode.OFF;
                    received.shuffleMode = resolveShuffleMode();
                    loadFromService(received);
                    playlist = received;
                    updateListView();
                    if (loaded) {
                        savePlaylist();
                    }
                    supportInvalidateOptionsMenu();
                }
                if (expanded) {
                    hideRefreshProgress();
                }
            } else if (Podcast28561_PlaylistManager.LOAD_FAILED_BROADCAST.equals(action)) {
                expandPlaylist();
            } else if (Podcast28561_PlaylistManager.LOAD_ERROR_BROADCAST.equals(action)
                    && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Podcast28561_PlaylistManager.EXTRA_STATUS))) {
                hideRefreshProgress();
            }
        }
    }

    /** Status changes redraw; a download asked to play plays; deletes and errors are toasted; this screen's cache file loaded: resync. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(CACHE.length() + "broadcast.".length());
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            int position = uri == null || playlist == null ? -1 : playlist.indexOfUri(uri);
            if (action.equals("STATUS_CHANGE")) {
                redrawRows();
            } else if ((action.equals("DOWNLOADED") || action.equals("ALREADY_IN_CACHE")) && position != -1
                    && intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                startService(new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, Podcast28561.this, AudioService.class)
                        .putExtra(EXTRA + "TRACK_INDEX", position).putExtra(EXTRA + "PLAYER_TYPE", 2));
                bindAudioService();
            } else if (action.equals("DELETED") && position != -1) {
                Toast.makeText(Podcast28561.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            } else if (action.equals("LOADED") && CACHE_FILE.equals(intent.getStringExtra(EXTRA + "FILENAME"))) {
                startCacheSync();
                redrawRows();
            } else if (action.equals("ERROR")) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (message != null && !message.isEmpty()) {
                    Toast.makeText(Podcast28561.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** Only while the service plays this list: a state change redraws, an error shows in the status line. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ((AUDIO + "STATE_CHANGED").equals(intent.getAction())) {
                redrawRows();
            } else if ((AUDIO + "ERROR").equals(intent.getAction()) && intent.getStringExtra(EXTRA + "ERROR_MESSAGE") != null) {
                showStatusText(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }
    }
}
