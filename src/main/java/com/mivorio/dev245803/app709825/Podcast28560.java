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
 * Podcast episode list. The playlist is either built from resource arrays or loaded and expanded
 * by Podcast28560_PlaylistManager, whose results come back as broadcasts. Playback goes through
 * AudioService and downloads through AudioCacheService, both bound from onStart to onStop. Track
 * info is fetched by Podcast28560$15 (streams) and Podcast28560$16 (files), which fill it in
 * through the static helpers below.
 */
public class Podcast28560 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.EpisodeMenuListener {
    private static final String ACTION = "com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager.broadcast.";
    private static final String PM_EXTRA = "com.mivorio.dev245803.app709825.PlaylistManager.extra.";
    private static final String EXTRA = "com.mivorio.dev245803.app709825.extra.";
    private static final String CACHE_BROADCAST = "com.mivorio.dev245803.app709825.AudioCache.broadcast.";
    private static final String AUDIO_BROADCAST = "com.mivorio.dev245803.app709825.broadcast.";
    private static final String RINGTONE_BROADCAST = "com.mivorio.dev245803.app709825.SetRingtoneService.";
    private static final String PLAYLIST_FILE = "Podcast28560_playlist.json";
    private static final String CACHE_FILE = "Podcast28560_cache.dat";
    /** 24 hours: the oldest saved playlist file that is still taken. */
    private static final long MAX_PLAYLIST_AGE = 86400000L;
    /** Context-menu groups 1, 2 and 3 set a ringtone, notification sound or alarm sound. */
    private static final int[] RINGTONE_TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final int[] RINGTONE_NAMES = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};

    /** Gate the download, share and set-as-sound entries. */
    private static boolean showDownloadItems = false;
    private static boolean shareEnabled = false;
    private static boolean ringtoneGroupsEnabled = false;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private Playlist playlist;

    /** -1 means no pending set-as-sound request; else the group (1, 2, 3) and the track. */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;

    private AudioService audioService;
    private boolean audioBound;
    private boolean audioBindRequested;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheStatusTask cacheStatusTask;

    private TextView titleView;
    private String statusText;
    private Toast toast;
    private final Handler uiHandler = new Handler();

    // Track info dialog (2) and its progress dialog (3)
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    /** The last stream whose status page could not be read. */
    volatile String lastBadHtml;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28560_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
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
    protected void onToolbarSwatchReady(int rgb, int bodyTextRgb) {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Gets a playlist in one of three ways: an expandable one is loaded through the playlist
     * manager, a fixed one is built from the resource arrays at once, and while the manager is
     * busy this waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28560_activity_title);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            if (savedInstanceState.getString("StatusText") != null) {
                setStatusText(savedInstanceState.getString("StatusText"));
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if (!Podcast28560_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28560_track_types, R.array.Podcast28560_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // After track info was showing or pending, any saved file is taken
                loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0 : MAX_PLAYLIST_AGE);
            } else {
                playlist = newPlaylist().fromResources(this, R.array.Podcast28560_track_files, R.array.Podcast28560_track_titles,
                        R.array.Podcast28560_track_descriptions, R.array.Podcast28560_track_types).build();
                setupTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28560_track_types, R.array.Podcast28560_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast28560_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** The playlist header that both the fixed list and the expansion start from. */
    private Playlist.PlaylistExpander newPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast28560/podcast_playlist_709825_245803_28560";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev245803.app709825.Podcast28560_Episode";
        return expander;
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD", null, this, Podcast28560_PlaylistManager.class);
        intent.putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PM_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** The playlist goes to the manager through its static slot; the intent names only the file. */
    private void savePlaylistState() {
        Intent intent = new Intent(ACTION + "SAVE", null, this, Podcast28560_PlaylistManager.class);
        intent.putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
        Podcast28560_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager expands a fresh header from the resource arrays and saves the result. The field
     * is replaced only when PLAYLIST_EXPANDED arrives; progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION + "EXPAND", null, getApplicationContext(), Podcast28560_PlaylistManager.class);
        Podcast28560_PlaylistManager.setLastPlaylist(newPlaylist().build());
        intent.putExtra(PM_EXTRA + "FILES_RES_ID", R.array.Podcast28560_track_files);
        intent.putExtra(PM_EXTRA + "TITLES_RES_ID", R.array.Podcast28560_track_titles);
        intent.putExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast28560_track_descriptions);
        intent.putExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast28560_track_types);
        intent.putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PM_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /** The adapter is made once, then only given the new playlist; the scroll position comes back from "listIndex". */
    private void setupTrackList() {
        PodcastListAdapter adapter = (PodcastListAdapter) trackList.getAdapter();
        if (adapter == null) {
            trackList.setAdapter(new PodcastListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast28560));
        } else {
            adapter.setPlaylist(playlist);
            if (cacheService != null) {
                adapter.setCacheStore(cacheService);
            }
        }
        layoutManager.scrollToPosition(getPreferences(0).getInt("listIndex", 0));
    }

    private void refreshList() {
        if (trackList.getAdapter() != null) {
            trackList.getAdapter().notifyDataSetChanged();
        }
    }

    /** Keeps the first fully shown row, and the playlist's state and index, in this screen's preferences. */
    private void savePosition() {
        int firstRow = layoutManager.findFirstCompletelyVisibleItemPosition();
        SharedPreferences.Editor editor = getPreferences(0).edit();
        editor.putInt("listIndex", firstRow == RecyclerView.NO_POSITION ? 0 : firstRow);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /** Opens the episode screen after the interstitial; the playlist goes there through the manager. */
    @Override
    public void onEpisodeClick(int trackIndex) {
        if (trackIndex >= 0) {
            Podcast28560_PlaylistManager.setLastPlaylist(playlist);
            AdHelper.showInterstitial(this, new DeferredIntentLaunch(this, episodeIntent(trackIndex)));
        }
    }

    private Intent episodeIntent(int trackIndex) {
        Intent intent = new Intent(this, Podcast28560_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        return intent;
    }

    /**
     * The group id of an entry is its action and its item id the track: 4 share, 11 download and
     * play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete. Without a bound cache service only share can be added.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex) {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(item.title);

        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getType(item.uri);
            boolean currentTrack = isPlaylistPlaying() && playlist.isCurrentIndex(trackIndex);

            if (item.isRemote() && !item.type.isLiveStream() && !cacheService.isCached(item.uri)) {
                if (showDownloadItems && state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                    if (state != CacheItem.CacheState.STREAMING) {
                        menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    }
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
                if (state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                if (currentTrack && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                }
            } else {
                // Here the state is the one the playlist keeps for the service
                AudioService.PlaybackState trackState = playlist.playbackState;
                if (!currentTrack || trackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (currentTrack && (trackState == AudioService.PlaybackState.Playing || trackState == AudioService.PlaybackState.Preparing)) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (currentTrack && trackState != AudioService.PlaybackState.Stopped) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                }
            }

            if (currentTrack ? audioService.getPosition() > 0 : cacheService.getInt(item.uri) > 0) {
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(item.uri)) {
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
            }
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        boolean currentTrack = isPlaylistPlaying() && playlist.isCurrentIndex(trackIndex);

        switch (trackIndex == -1 ? -1 : menuItem.getGroupId()) {
            case 1:
            case 2:
            case 3:
                if (ringtoneGroupsEnabled) {
                    if (canWriteSettings()) {
                        requestFilePermission(menuItem.getGroupId(), trackIndex);
                    } else {
                        requestWriteSettingsPermission(menuItem.getGroupId(), trackIndex);
                    }
                }
                return true;

            case 4:
                if (shareEnabled) {
                    if (item != null) {
                        share(buildNowPlayingText(item));
                    } else {
                        Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            case 6:
                // The fetch starts in onPrepareDialog, for pendingTrackItem
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(3);
                }
                return true;

            case 11:
            case 12:
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    boolean autoplay = menuItem.getGroupId() == 11;
                    if (cacheService != null) {
                        cacheService.startDownload(item.uri, false, autoplay);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra(EXTRA + "FROM_URI", item.uri);
                        cacheIntent.putExtra(EXTRA + "AUTOPLAY", autoplay);
                        startService(cacheIntent);
                    }
                }
                return true;

            case 13:
                if (item != null && cacheService != null) {
                    cacheService.cancelDownload(item.uri);
                }
                return true;

            case 14:
            case 15:
                playTrack(trackIndex);
                return true;

            case 16:
            case 17:
                if (currentTrack) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    String action = menuItem.getGroupId() == 16 ? audioService.getPauseAction() : audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                return true;

            // The current track is also sought to 0; any track's saved position becomes 0
            case 18:
                if (item != null) {
                    if (currentTrack) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                    }
                    if (cacheService != null) {
                        cacheService.putInt(item.uri, 0);
                    }
                    refreshList();
                }
                return true;

            case 19:
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(item.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra(EXTRA + "FROM_URI", item.uri);
                        startService(cacheIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Play hands this playlist to the service first, so TRACK_INDEX refers to it. Previous and
     * next go to the service only while it plays this playlist; otherwise they move the list's cursor.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
                playIntent.putExtra(EXTRA + "PLAYER_TYPE", 2);
                startService(playIntent);
            }
        } else if (id == R.id.pause || id == R.id.stop) {
            if (audioService != null) {
                String action = id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            if (isPlaylistPlaying()) {
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                }
                refreshList();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_repeat) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        }
    }

    /** The refresh item is kept only for an expandable playlist, share only when enabled. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);

        if (!shareEnabled) {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            item.setVisible(isPlaylistPlaying() && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
        } else if (id == R.id.share) {
            // The service's now-playing text and item, else this playlist's current item
            String nowPlaying = "";
            if (audioService != null && audioService.isActive()) {
                String playingTitle = audioService.getNowPlayingText();
                if (playingTitle != null && playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, playingTitle) + " ";
                }
                nowPlaying += audioService.getCurrentItem().uri;
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            share(nowPlaying);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.refresh) {
            savePosition();
            expandPlaylist();
        } else if (id == R.id.repeat_mode_off && playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else if (id == R.id.repeat_mode_single && playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else if (id == R.id.repeat_mode_all && playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else if (id == R.id.goto_current_track) {
            // Opens the episode directly, without the interstitial
            if (isPlaylistPlaying() && playlist.getCurrentIndex() != -1) {
                Podcast28560_PlaylistManager.setLastPlaylist(playlist);
                startActivity(episodeIntent(playlist.getCurrentIndex()));
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** An empty text falls back to the app's name. */
    private void share(String text) {
        if (text.length() == 0) {
            text = getString(R.string.listening_to, AnalyticsIds.getName(this, AnalyticsIds.getId(this)));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
    }

    /** "Title (Album, Artist, Date) uri" inside listening_to; without a title only the uri. */
    private String buildNowPlayingText(AudioItem track) {
        String details = "";
        for (String part : new String[] {track.album, track.artist, formatDate(track.date)}) {
            if (part != null && part.length() > 0) {
                details += (details.length() > 0 ? ", " : "") + part;
            }
        }
        String nowPlaying = track.uri != null ? track.uri : "";
        if (track.title != null && track.title.length() > 0) {
            nowPlaying = track.title + (details.length() > 0 ? " (" + details + ")" : "") + " " + nowPlaying;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private String formatDate(String text) {
        Date date = text != null && text.length() > 0 ? DateParser.parse(text) : null;
        return date == null ? text : DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
    }

    /** Only for expandable playlists: EXPANDED expands again, SAVED reloads a file up to a day old. */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast28560_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** Binds both services and registers the four receivers; onStop undoes each step. */
    @Override
    protected void onStart() {
        super.onStart();

        startAudioService();
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter(CACHE_BROADCAST, "DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "LOADED", "CANCELLED", "ERROR"));
        }
        if (audioReceiver == null) {
            audioReceiver = new AudioServiceReceiver();
            registerReceiver(audioReceiver, filter(AUDIO_BROADCAST, "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"));
        }
        if (ringtoneReceiver == null) {
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter(RINGTONE_BROADCAST, "RINGTONE_SET", "ERROR"));
        }
        if (playlistReceiver == null) {
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter(BROADCAST, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"));
        }
    }

    private static IntentFilter filter(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Saves the playlist unless the manager is saving or expanding it; the list stops reading the cache before it is unbound. */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast28560_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
        }
        audioBound = audioBindRequested = false;
        if (trackList.getAdapter() != null) {
            ((PodcastListAdapter) trackList.getAdapter()).setCacheStore((CacheStore) null);
        }
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        cacheBound = cacheBindRequested = false;
        for (BroadcastReceiver receiver : new BroadcastReceiver[] {cacheReceiver, audioReceiver, ringtoneReceiver, playlistReceiver}) {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        }
        cacheReceiver = null;
        audioReceiver = null;
        ringtoneReceiver = null;
        playlistReceiver = null;
        titleView = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /** A service with no playlist gets ours; one playing the same playlist lends us its object, so index and state follow the player. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    setupTrackList();
                }
                startCacheStatusTask();
            }
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName cn) {
            audioBound = false;
        }
    };

    /** selectCache comes first, so every later lookup uses this screen's cache file. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache(CACHE_FILE);
            if (trackList.getAdapter() != null) {
                ((PodcastListAdapter) trackList.getAdapter()).setCacheStore(cacheService);
            }
            startCacheStatusTask();
        }

        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            cacheService = null;
            if (trackList.getAdapter() != null) {
                ((PodcastListAdapter) trackList.getAdapter()).setCacheStore((CacheStore) null);
            }
        }
    };

    private void startAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA + "PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /** Each call starts a fresh pass; onStop cancels the latest. */
    private void startCacheStatusTask() {
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.execute();
    }

    /**
     * Reconciles the cache entries with the disk and the player, one item at a time: clears the
     * downloaded flag of a file that is gone, starts queued downloads when auto-download is on,
     * sets PLAYING or STREAMING entries of tracks other than the playing one to STOPPED, and gives
     * the playing track the player's state. True when an entry was written.
     */
    private final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... args) {
            boolean updated = false;
            Playlist tracks = playlist;
            AudioCacheService cache = cacheService;
            AudioService player = audioService;

            if (tracks != null && cache != null) {
                boolean canCheckFiles = NetworkPolicy.canVerifyDownloads();
                boolean autoDownload = NetworkPolicy.isAutoDownloadEnabled();
                boolean isCurrentPlaylist = player != null && tracks.isSameAs(player.getPlaylist());
                AudioItem playingTrack = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();

                for (int i = 0; i < tracks.size() && !isCancelled(); i++) {
                    AudioItem item = tracks.getItem(i);
                    boolean isPlayingTrack = item.matches(playingTrack);

                    if (cache.contains(item.uri)) {
                        CacheItem cacheItem = cache.getItem(item.uri);
                        if (cacheItem.downloaded && !(canCheckFiles && new File(cache.getPath(item.uri)).exists())) {
                            cache.putBoolean(item.uri, false);
                            updated = true;
                        }
                        if (autoDownload && cacheItem.state == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                cache.startDownload(item.uri, false, false);
                            }
                        } else if ((cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) && !isPlayingTrack) {
                            cache.putType(item.uri, CacheItem.CacheState.STOPPED);
                            updated = true;
                        }
                    }

                    if (isPlayingTrack && (player.isPlaying() || player.isPaused())) {
                        cache.putType(item.uri, player.isPaused() ? CacheItem.CacheState.PAUSED
                                : player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        updated = true;
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            if (updated) {
                refreshList();
            }
        }
    }

    /** Sets the cursor and plays that track from the cache's saved position. */
    private void playTrack(int which) {
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(which);
        AudioItem item = playlist.getItem(which);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra(EXTRA + "TRACK_INDEX", which);
            audioIntent.putExtra(EXTRA + "PLAYER_TYPE", 2);
            if (cacheService != null && cacheService.getInt(item.uri) >= 0) {
                audioIntent.putExtra(EXTRA + "SEEK_TO", cacheService.getInt(item.uri));
            }
            startService(audioIntent);
            startAudioService();
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /** Applies the mode to the service and the playlist and keeps it under REPEAT_MODE; a status text is toasted. */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        getSharedPreferences("com.mivorio.dev245803.app709825.SoundBoardActivity", 0).edit().putString("REPEAT_MODE", mode.name()).commit();

        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(status);
            toast.show();
        }
    }

    /** Before the menu exists, the progress starts once onCreateOptionsMenu finds the item. */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // ---- Track info (dialog 2, with the progress dialog 3 while it is fetched)

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            return new android.support.v7.app.c.a(this).a().a(trackInfoView).a(closed).a(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).b();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the fetch; the next showDialog(3) builds a fresh dialog
                    if (pendingTrackTask != null) {
                        pendingTrackTask.cancel(true);
                        resetTrackInfoState(Podcast28560.this);
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 shows the fields. Dialog 3 starts the fetch for pendingTrackItem: a live stream's
     * status page, an asset's tags, or a remote file's tags. A stream whose page was bad before
     * shows its info without one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            updateTrackInfoDisplay(this);
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;
            if (item == null) {
                // Nothing to fetch, e.g. the fetch ended while the screen was recreated
                uiHandler.post(new Podcast28560$18(this));
            } else if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    StreamInfoTask task = new StreamInfoTask(new Podcast28560$15(this, item));
                    pendingTrackTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(this, item, ShoutcastInfo.empty());
                }
            } else if (item.isAsset()) {
                ShoutcastTask task = new ShoutcastTask(new Podcast28560$16(this, item));
                try {
                    String folder = playlist.folder;
                    task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                    pendingTrackTask = task;
                } catch (IOException e) {
                    // The dialog still opens, with what the item itself holds
                    resetTrackInfoState(this);
                    uiHandler.post(new Podcast28560$17(this, item));
                }
            } else {
                DownloadInfoTask task = new DownloadInfoTask(new Podcast28560$16(this, item));
                pendingTrackTask = task;
                task.execute(item.uri);
            }
        }
    }

    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Shows a stream's status page (null or empty: none) for the item, on the main thread. */
    static void showTrackInfo(final Podcast28560 podcast, final AudioItem item, final ShoutcastInfo info) {
        podcast.uiHandler.post(new Runnable() {
            public void run() {
                podcast.removeDialog(3);
                resetTrackInfoState(podcast);
                String separator = System.getProperty("line.separator");
                podcast.trackInfoTitle = item.title;
                podcast.trackInfoShoutcast = "";

                if (info != null && info != ShoutcastInfo.empty()) {
                    if (info.getSongTitle().length() > 0) {
                        podcast.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                    }
                    podcast.trackInfoShoutcast = podcast.getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + podcast.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + podcast.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + podcast.getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                            + podcast.getString(R.string.metadata_bitrate, info.bitrate);
                }
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
                podcast.trackInfoDescription = item.description;
                updateTrackInfoDisplay(podcast);
                podcast.showingTrackInfo = true;
                ensureTrackInfoLayout(podcast);
                podcast.showDialog(2);
            }
        });
    }

    /** The fetch is over: nothing is pending any more. */
    static void resetTrackInfoState(Podcast28560 podcast) {
        podcast.pendingTrackTask = null;
        podcast.pendingTrackItem = null;
    }

    /** New info starts at the top of the dialog's layout. */
    static void ensureTrackInfoLayout(Podcast28560 podcast) {
        podcast.trackInfoScrollY = 0;
    }

    /** Fills the dialog's views, once it has them; an empty section hides its heading, line and text. */
    static void updateTrackInfoDisplay(Podcast28560 podcast) {
        View view = podcast.trackInfoView;
        if (view == null || !podcast.showingTrackInfo) {
            return;
        }
        String title = podcast.trackInfoTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ? title : podcast.getString(R.string.track_has_no_title));
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, podcast.trackInfoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, podcast.trackInfoAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, podcast.trackInfoYear);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, podcast.trackInfoShoutcast);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, podcast.trackInfoDescription);

        // Posted so that the scroll runs once the dialog has laid out its text
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
        final int scrollY = podcast.trackInfoScrollY;
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, scrollY);
            }
        });
    }

    private static void showSection(View root, int headingId, int lineId, int textId, String value) {
        boolean shown = value != null && value.length() > 0;
        for (int id : new int[] {headingId, lineId, textId}) {
            root.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (shown) {
            ((TextView) root.findViewById(textId)).setText(value);
        }
    }

    // ---- Set as ringtone, notification or alarm sound (groups 1, 2, 3)

    /** From Android 6.0 on, the user allows WRITE_SETTINGS on a system screen. */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** Asks first; yes opens the system screen with request code 50, anything else drops the request. */
    private void requestWriteSettingsPermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingRequestItem = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev245803.app709825"));
                    startActivityForResult(intent, 50);
                } else {
                    pendingRequestType = pendingRequestItem = -1;
                }
            }
        });
    }

    /** The storage permission; the group is the request code. Held already: the sound is set at once. */
    private void requestFilePermission(final int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingRequestItem = itemId;

        if (android.support.v4.content.a_2.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setAsRingtone(itemId, RINGTONE_TYPES[requestType - 1]);
            pendingRequestType = pendingRequestItem = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Podcast28560.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                    } else {
                        pendingRequestType = pendingRequestItem = -1;
                    }
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode >= 1 && requestCode <= 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestItem, RINGTONE_TYPES[requestCode - 1]);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = pendingRequestItem = -1;
    }

    /** Back from the write-settings screen (50): with the setting allowed, on to the storage permission. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings() && pendingRequestType != -1 && pendingRequestItem != -1) {
                requestFilePermission(pendingRequestType, pendingRequestItem);
            } else {
                pendingRequestType = pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Needs mounted storage, a track that is no live stream, and for a ringtone a phone radio; SetRingtoneService does the work. */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String typeName = getString(RINGTONE_NAMES[ringtoneType == RingtoneManager.TYPE_ALARM ? 2 : ringtoneType - 1]);
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(RINGTONE_BROADCAST + "AUDIO_ITEM", item);
            intent.putExtra(RINGTONE_BROADCAST + "AUDIO_FOLDER", playlist.folder);
            intent.putExtra(RINGTONE_BROADCAST + "RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /** A cancel drops the pending request, as a "no" does. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        builder.b(message);
        builder.a(listener);
        builder.b(listener);
        builder.a(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = pendingRequestItem = -1;
            }
        });
        builder.b().show();
    }

    // ---- Receivers

    /** Ignores everything unless the service plays this playlist. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPlaylistPlaying()) {
                if ((AUDIO_BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                    refreshList();
                } else if ((AUDIO_BROADCAST + "ERROR").equals(intent.getAction())) {
                    String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }

    /** The service's replies are not shown. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A loaded or expanded playlist replaces ours with repeat off and our shuffle mode, goes to the
     * service and is shown; a loaded one is saved at once. Not loaded: expand from the arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((BROADCAST + "PLAYLIST_LOADED").equals(action) || (BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                Playlist result = Podcast28560_PlaylistManager.getLastPlaylist();
                if (result != null) {
                    result.repeatMode = Playlist.RepeatMode.OFF;
                    result.shuffleMode = getShuffleMode();
                    attachPlaylistToService(result);
                    playlist = result;
                    setupTrackList();
                    if ((BROADCAST + "PLAYLIST_LOADED").equals(action)) {
                        savePlaylistState();
                    }
                    supportInvalidateOptionsMenu();
                }
                if ((BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                    hideRefreshAction();
                }
            } else if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((BROADCAST + "ERROR").equals(action)) {
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(PM_EXTRA + "STATUS"))) {
                    hideRefreshAction();
                }
            }
        }
    }

    /**
     * Hands the new playlist to the service unless it plays another one. The service's current
     * track is found in the new list (by item, then by uri) and its state carried over.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() > 0) {
            if (!servicePlaylist.isSameInstance(playlist) && !servicePlaylist.isSameAs(newPlaylist)) {
                return;
            }
            AudioItem track = audioService.getCurrentItem();
            int trackNum = newPlaylist.indexOf(track);
            newPlaylist.setCurrentIndex(trackNum != -1 ? trackNum : newPlaylist.indexOfUri(track.uri));
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Redraws on status changes, plays a finished download that asked for it, rescans after this
     * screen's cache file loads and toasts errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            int trackNum = playlist != null && fromUri != null ? playlist.indexOfUri(fromUri) : -1;

            if ((CACHE_BROADCAST + "STATUS_CHANGE").equals(action)) {
                refreshList();
            } else if ((CACHE_BROADCAST + "DOWNLOADED").equals(action) || (CACHE_BROADCAST + "ALREADY_IN_CACHE").equals(action)) {
                if (trackNum != -1 && intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)) {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                    }
                    Intent playIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, Podcast28560.this, AudioService.class);
                    playIntent.putExtra(EXTRA + "TRACK_INDEX", trackNum);
                    playIntent.putExtra(EXTRA + "PLAYER_TYPE", 2);
                    startService(playIntent);
                    startAudioService();
                }
            } else if ((CACHE_BROADCAST + "DELETED").equals(action)) {
                if (trackNum != -1) {
                    Toast.makeText(Podcast28560.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ((CACHE_BROADCAST + "LOADED").equals(action)) {
                if (CACHE_FILE.equals(intent.getStringExtra(EXTRA + "FILENAME"))) {
                    startCacheStatusTask();
                    refreshList();
                }
            } else if ((CACHE_BROADCAST + "ERROR").equals(action)) {
                String errorMessage = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28560.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
