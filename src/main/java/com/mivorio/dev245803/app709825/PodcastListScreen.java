/*
 * Runs one podcast's episode list, with each concrete subclass providing its name, resource ids,
 * manager access and track-info listeners. onCreate chooses between waiting for the manager,
 * asking it to load, or building a fixed playlist, and PlaylistManagerReceiver later takes the
 * result from the manager's static slot. onStart binds both services and registers four receivers,
 * and onStop undoes that in reverse and saves the playlist. Context-menu groups, options items and
 * transport buttons all act on the shared playlist field, which CacheSyncTask reads on a
 * background thread. Track info goes through dialog 3 and a fetch task to the listeners, which
 * call back into showTrackInfo and the other package-private methods. Setting a sound needs the
 * write-settings permission first and then storage.
 */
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
 * The episode list of a podcast whose list screen the first commit lacks (28560, 28561, 28565, 28567), in the style of
 * Podcast28564; each podcast's class names its own resources, playlist manager and track-info listeners.
 * An expandable playlist comes from the podcast's PlaylistManager
 * (LOAD, else EXPAND, then SAVE), answered by broadcasts; a fixed one is built from the resource
 * arrays. AudioService plays and AudioCacheService downloads; both are bound while the screen is
 * started. Track info (dialog 2, with progress dialog 3) comes back through the podcast's $15 for a
 * stream's status page, $16 for a file's tags, $17 when a file cannot be read and $18 when there is
 * nothing to fetch.
 */
public abstract class PodcastListScreen extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.EpisodeMenuListener {
    /**
     * Every action, extra key, broadcast and class name below starts with this prefix. Services
     * and receivers must send and expect exactly these strings.
     */
    private static final String APP = "com.mivorio.dev245803.app709825.";
    /**
     * Extra keys for the playlist manager, such as FILENAME and MAX_AGE_MILLISECS, are appended to
     * this.
     */
    private static final String MANAGER_EXTRA = APP + "PlaylistManager.extra.";
    private static final String EXTRA = APP + "extra.";
    /**
     * The cache service's broadcasts are this prefix plus a suffix, such as DOWNLOADED.
     * AudioCacheServiceReceiver strips the prefix to read the suffix.
     */
    private static final String CACHE_BROADCAST = APP + "AudioCache.broadcast.";
    private static final String PLAYER_BROADCAST = APP + "broadcast.";
    private static final String RINGTONE = APP + "SetRingtoneService.";
    /** A saved playlist file is taken up to a day old. */
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    /** The download, share and set-as-sound entries are switched off. */
    private static boolean showDownloadItems = false;
    /**
     * While this is false, the share option and the share context entry are removed, and group 4
     * does nothing.
     */
    private static boolean shareEnabled = false;
    /**
     * While this is false, context groups 1 to 3 do nothing, so none of the permission steps run.
     */
    private static boolean soundItemsEnabled = false;
    /**
     * One checker is shared by every screen of this kind.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /** "PodcastNNNNN", which names the manager's actions, the files and the episode screen; its title, arrays and row. */
    private final String name;
    /**
     * For example, for "Podcast28560" this is the package prefix plus
     * "Podcast28560.PlaylistManager.", to which "action.LOAD" or "broadcast.PLAYLIST_LOADED" is
     * appended.
     */
    private final String managerPrefix;
    /**
     * For example "Podcast28560_playlist.json", which goes with every manager request.
     */
    private final String playlistFile;
    /**
     * For example "Podcast28560_cache.dat", which is selected on the cache service as soon as it
     * binds.
     */
    private final String cacheFile;
    private final int titleRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int typesRes;
    private final int rowLayout;

    private RecyclerView recycler;
    private LinearLayoutManager layoutManager;
    /**
     * The list's playlist. It can be the service's own instance after the audio connection adopts
     * it.
     */
    private Playlist playlist;
    /**
     * This is kept in the saved state, so recreating the screen while the manager is busy keeps
     * the earlier answer.
     */
    private boolean playlistExpandable;
    /**
     * When this is false, the refresh item is removed from the options menu.
     */
    private boolean needRefreshAction;
    /**
     * This is set when the progress was asked for before the options menu existed.
     * onCreateOptionsMenu then starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * This is null until the options menu is created, and stays null when the screen has no
     * refresh action.
     */
    private MenuItem refreshItem;
    /**
     * This is found lazily and dropped in onStop.
     */
    private TextView titleView;
    private String statusText;
    /**
     * One toast is reused, so repeated repeat-mode taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast;
    /**
     * This is created with the activity on the main thread, so the runnables it posts run there.
     */
    private final Handler uiHandler = new Handler();

    private AudioService audioService;
    /**
     * This is true from bindService until unbindService, so repeated calls to bindAudioService
     * bind only once.
     */
    private boolean audioRequested;
    private AudioCacheService audioCacheService;
    /**
     * This works the same way as audioRequested, but for the cache service.
     */
    private boolean cacheRequested;
    /**
     * At most one sync runs at a time, because syncCache and onStop cancel the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * This is non-null only while the receivers are registered, between onStart and onStop.
     */
    private BroadcastReceiver[] receivers;

    /** The group (1, 2, 3) and the row of a set-as-sound request that waits for a permission. */
    private int soundRequestType = -1;
    /**
     * -1 means no request is waiting. The row survives the trip to the settings screen or to the
     * permission prompt.
     */
    private int soundRequestRow = -1;

    // The track info dialog's state; the $15 to $18 listeners set it
    boolean showingTrackInfo;
    /**
     * These fields are written by showTrackInfo or by the listeners, saved in the bundle, and
     * drawn by updateTrackInfoText.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is restored from the bundle and applied after layout, so a rotation keeps the dialog's
     * scroll position.
     */
    int trackInfoScrollY;
    /** The last stream whose status page could not be had. */
    String lastBadHtml;
    /**
     * This is null until dialog 2 is created, and updateTrackInfoText returns early until then.
     */
    private View trackInfoView;
    /**
     * This is set by context group 6, saved across recreation, and cleared by
     * resetTrackInfoDialog.
     */
    private AudioItem pendingTrackItem;
    /**
     * The running fetch. onDestroy or cancelling dialog 3 cancels it.
     */
    private TrackInfoTask pendingTrackTask;

    /**
     * Only the subclasses in this package call this, each with fixed resource ids.
     */
    PodcastListScreen(String name, int titleRes, int filesRes, int titlesRes, int descriptionsRes, int typesRes, int rowLayout) {
        this.name = name;
        // The derived names depend only on name, so two screens with the same name would share a
        // manager, a file and a cache.
        managerPrefix = APP + name + ".PlaylistManager.";
        playlistFile = name + "_playlist.json";
        cacheFile = name + "_cache.dat";
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
        this.rowLayout = rowLayout;
    }

    // The podcast's own playlist manager (static members) and track-info listeners
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract PlaylistStatus getManagerStatus();

    abstract boolean isExpanding();

    abstract boolean isLoadingOrExpanding();

    abstract boolean isSavingOrExpanding();

    /** $15: a stream's status page. */
    abstract StreamInfoTask.ExpandListener streamInfoListener(AudioItem item);

    /** $16: a file's tags. */
    abstract MetadataListener metadataListener(AudioItem item);

    /** $17: a file that cannot be read. */
    abstract Runnable unreadableTrackInfo(AudioItem item);

    /** $18: nothing to fetch. */
    abstract Runnable noTrackInfo();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes);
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
        // The parent classes come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * While the playlist manager loads or expands, this only waits for its broadcast. Otherwise an
     * expandable playlist is asked for (any saved age after track info was showing or pending) and
     * a fixed one is built at once.
     */
    @Override
    public void onCreate(Bundle state) {
        // The base class sets the content view, so the views looked up below exist from here on.
        super.onCreate(state);
        setToolbarTitle(titleRes);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Every key read here is written in onSaveInstanceState, so renaming a key on one side
        // loses that value.
        if (state != null) {
            pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            // The key is written as "LastBad7Html" on both sides.
            lastBadHtml = state.getString("LastBad7Html");
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY");
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
            // setStatusText also stores the text again, so the next save keeps it.
            if (state.getString("StatusText") != null) {
                setStatusText(state.getString("StatusText"));
            }
        }

        // The manager's status lives in static state, so it can still say busy after the activity
        // was recreated.
        boolean managerBusy = isLoadingOrExpanding();
        // On a fresh start, or when the manager is idle, expandability is read again from the
        // resources. Only a recreation during a load or an expansion keeps the bundle's value.
        if (!managerBusy || state == null) {
            playlistExpandable = Playlist.isExpandable(this, typesRes, filesRes);
            needRefreshAction = playlistExpandable;
        }
        // A busy manager gets no new request here, because its broadcast will deliver the
        // playlist. Only an expansion shows progress.
        if (managerBusy) {
            if (isExpanding()) {
                showRefreshProgress();
            }
        } else if (playlistExpandable) {
            // With dialog 2 showing or a fetch pending, 0 goes in MAX_AGE_MILLISECS. Otherwise
            // ONE_DAY is sent, which is 86,400,000 ms.
            loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0 : ONE_DAY);
        } else {
            // A playlist that cannot be expanded never goes through the manager. It is built at
            // once from the four arrays.
            playlist = playlistHeader().fromResources(this, filesRes, titlesRes,
                    descriptionsRes, typesRes).build();
            showPlaylist();
        }

        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private Playlist.PlaylistExpander playlistHeader() {
        // For example, for "Podcast28560" the id is
        // "Podcast28560/podcast_playlist_709825_245803_28560". The substring drops the seven
        // letters of "Podcast".
        Playlist.PlaylistExpander header = new Playlist.PlaylistExpander(this);
        header.id = name + "/podcast_playlist_709825_245803_" + name.substring("Podcast".length());
        // The class of the episode screen, which episodeIntent starts.
        header.className = APP + name + "_Episode";
        header.expandMode = Playlist.ExpandMode.MANUAL;
        // The shuffle mode comes from the current playlist, else from the service, else it is
        // SEQUENTIAL.
        header.shuffleMode = getShuffleMode();
        header.repeatMode = Playlist.RepeatMode.OFF;
        return header;
    }

    private Intent managerIntent(String action) {
        // This is an explicit intent to the manager class named after this screen, so only that
        // manager receives it.
        Intent intent = new Intent(managerPrefix + "action." + action).setClassName(getApplicationContext(), APP + name + "_PlaylistManager");
        intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFile);
        return intent;
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second one leads to
        // expandPlaylist in the receiver.
        startService(managerIntent("LOAD").putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name, so the playlist is put into the manager's
        // static slot before the request is sent.
        setCurrentPlaylist(playlist);
        startService(managerIntent("SAVE"));
    }

    /** The manager expands a fresh header and saves it; the list keeps its playlist until EXPANDED comes. */
    private void expandPlaylist() {
        // An empty header replaces whatever is in the slot, and the list keeps showing its old
        // playlist until the broadcast arrives.
        setCurrentPlaylist(playlistHeader().build());
        Intent intent = managerIntent("EXPAND");
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", filesRes);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", titlesRes);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", typesRes);
        // The manager saves the result itself, so onStop's isSavingOrExpanding check does not
        // start a second save.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /** Shows the playlist, scrolled to the row kept under "listIndex". */
    private void showPlaylist() {
        // The adapter is created only once. Later calls swap its playlist, which keeps the row
        // views.
        PodcastListAdapter adapter = adapter();
        if (adapter == null) {
            // audioCacheService may still be null here, in which case the rows show no cache state
            // until cacheConnection sets the store.
            recycler.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, rowLayout));
        } else {
            adapter.setPlaylist(playlist);
        }
        // "listIndex" is written by saveListState. The default 0 scrolls to the top on the first
        // run.
        layoutManager.scrollToPosition(getPreferences(0).getInt("listIndex", 0));
    }

    private PodcastListAdapter adapter() {
        // This is null until showPlaylist has run once.
        return (PodcastListAdapter) recycler.getAdapter();
    }

    private void redrawRows() {
        // Before any playlist is shown, a redraw does nothing.
        if (adapter() != null) {
            adapter().notifyDataSetChanged();
        }
    }

    private void saveListState() {
        // This returns -1 when no row is fully visible, and Math.max stores 0 instead.
        int row = layoutManager.findFirstCompletelyVisibleItemPosition();
        android.content.SharedPreferences.Editor editor = getPreferences(0).edit().putInt("listIndex", Math.max(row, 0));
        if (playlist != null) {
            // These keys are written only when there is a playlist, so the stored values can be
            // older than the scroll index.
            editor.putString("playerState", playlist.playbackState.name()).putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are stored before the activity is paused.
        editor.commit();
    }

    private boolean isPlayingThisPlaylist() {
        // The comparison is by isSameAs, not by instance, so a reloaded copy of the same playlist
        // still counts.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        return audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // ---- Episodes: open, context menu, transport buttons

    @Override
    public void onEpisodeClick(int position) {
        // getAdapterPosition gives -1 for a row whose position is no longer known, and that click
        // is ignored.
        if (position >= 0) {
            // The episode screen only gets an index in TRACK_INDEX, so the playlist is put into
            // the manager's slot first.
            setCurrentPlaylist(playlist);
            // The interstitial ad is shown first, and the episode screen starts after it through
            // the deferred launch.
            AdHelper.showInterstitial(this, new DeferredIntentLaunch(this, episodeIntent(position)));
        }
    }

    private Intent episodeIntent(int position) {
        // CLEAR_TOP reuses an episode screen already in the task instead of stacking a second one.
        return new Intent().setClassName(this, APP + name + "_Episode").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", position);
    }

    /**
     * Groups are actions and item ids rows: 11 download and play, 12 download, 13 cancel download,
     * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. All but share need the
     * bound cache.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        // This returns early when there is no playlist or no item at that row, and then no menu
        // header is set either.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(item.title);
        // Without a bound cache service, only the share entry can appear.
        if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getType(item.uri);
            boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            // "busy" covers downloading, downloaded and playing. Queued and streaming are handled
            // separately below.
            boolean busy = cacheState == CacheItem.CacheState.DOWNLOADING || cacheState == CacheItem.CacheState.DOWNLOADED
                    || cacheState == CacheItem.CacheState.PLAYING;
            // Only remote, non-live episodes that are not yet cached get the download and stream
            // entries.
            if (item.isRemote() && !item.type.isLiveStream() && !audioCacheService.isCached(item.uri)) {
                if (showDownloadItems && !busy && cacheState != CacheItem.CacheState.QUEUED) {
                    if (cacheState != CacheItem.CacheState.STREAMING) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (cacheState == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // A stream entry is offered unless the episode is busy or already streaming.
                if (!busy && cacheState != CacheItem.CacheState.STREAMING) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // For a remote episode, pause and stop follow the service's live state rather than
                // the playlist's stored state.
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
            } else {
                // A local or cached episode reads the playlist's playbackState, which is valid
                // while the service shares this instance.
                AudioService.PlaybackState playing = playlist.playbackState;
                if (!current || playing != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                // Pause is offered while the episode is preparing, not only while it plays.
                if (current && (playing == AudioService.PlaybackState.Playing || playing == AudioService.PlaybackState.Preparing)) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && playing != AudioService.PlaybackState.Stopped) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
            }
            // For the episode the service is playing or has paused, the live position is used.
            // Otherwise the position saved in the cache is used, and rewind appears only when that
            // value is above 0. For example, a saved 0 gives no rewind.
            if ((current && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getPosition()
                    : audioCacheService.getInt(item.uri)) > 0) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(item.uri)) {
                // Delete appears only for a file that is already cached, whatever its state.
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row and the group is the action, matching how
        // onCreateEpisodeContextMenu adds entries.
        int position = menuItem.getItemId();
        int group = menuItem.getGroupId();
        // A negative id gives no item, so the groups below that need one do nothing.
        AudioItem item = playlist != null && position >= 0 ? playlist.getItem(position) : null;
        // The method does not read playlist.isCurrentIndex when there is no playlist, because
        // isPlayingThisPlaylist already returns false then.
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);

        // Groups 1, 2 and 3 are ringtone, notification and alarm. Write-settings is obtained
        // before storage.
        if (group >= 1 && group <= 3) {
            if (soundItemsEnabled) {
                if (canWriteSettings()) {
                    requestFilePermission(group, position);
                } else {
                    askForWriteSettings(group, position);
                }
            }
        } else if (group == 4) {
            if (shareEnabled) {
                if (item != null) {
                    share(nowPlayingText(item));
                } else {
                    // The toast says which part is missing: the whole playlist, or only the chosen
                    // row.
                    Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        } else if (group == 6) {
            // onPrepareDialog(3) starts the fetch for the pending item
            if (item != null) {
                // The item is kept before the dialog opens, because onPrepareDialog reads the
                // field, not the menu item.
                pendingTrackItem = item;
                showDialog(3);
            }
        } else if (group == 11 || group == 12) {
            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                if (audioCacheService != null) {
                    // The second argument is passed as false, and the third is true only for group
                    // 11, so only "download and play" starts playback when the download ends.
                    audioCacheService.startDownload(item.uri, false, group == 11);
                } else {
                    // Without a bound service, the download request goes as an intent, and
                    // AUTOPLAY is later read from the broadcast.
                    startService(cacheIntent("DOWNLOAD", item.uri).putExtra(EXTRA + "AUTOPLAY", group == 11));
                }
            }
        } else if (group == 13) {
            if (item != null && audioCacheService != null) {
                audioCacheService.cancelDownload(item.uri);
            }
        } else if (group == 14 || group == 15) {
            // Stream and play both go through playEpisode, which starts from the saved position.
            playEpisode(position);
        } else if (group == 16 || group == 17) {
            if (current) {
                // "current" is true only while the service plays this playlist, so audioService is
                // bound here and keeps its own playlist.
                useThisPlaylist(false);
                startService(playerIntent(group == 16 ? audioService.getPauseAction() : audioService.getStopAction()));
            }
        } else if (group == 18) {
            // The playing episode goes back to the start, and any episode's saved position to 0
            if (item != null) {
                if (current) {
                    useThisPlaylist(false);
                    // The service seeks to 0 only for the episode it is playing. The saved
                    // position below is cleared for any episode.
                    audioService.seekTo(0);
                }
                if (audioCacheService != null) {
                    audioCacheService.putInt(item.uri, 0);
                }
                // The rows are redrawn so that a change in the row's status text shows at once.
                redrawRows();
            }
        } else if (group == 19) {
            if (item != null) {
                if (audioCacheService != null) {
                    // A bound service deletes the file directly. Otherwise a DELETE intent starts
                    // the service to do it.
                    audioCacheService.deleteCachedFile(item.uri);
                } else {
                    startService(cacheIntent("DELETE", item.uri));
                }
            }
        } else {
            // Ids from other menus, such as the base class's, go up to the parent.
            return super.onContextItemSelected(menuItem);
        }
        // Any group handled here counts as consumed, even when it did nothing for lack of an item
        // or a service.
        return true;
    }

    private Intent cacheIntent(String action, String uri) {
        // For example, "DOWNLOAD" becomes the package prefix plus "AudioCache.action.DOWNLOAD",
        // sent explicitly to AudioCacheService with the episode uri in FROM_URI.
        return new Intent(APP + "AudioCache.action." + action, null, getApplicationContext(), AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    private Intent playerIntent(String action) {
        // The service itself supplies the action strings, through getPlayAction and its sibling
        // methods.
        return new Intent(action, null, this, AudioService.class);
    }

    /** Makes the service play this playlist (or only use the cache), as player type 2. */
    private void useThisPlaylist(boolean handOver) {
        if (handOver) {
            // When handOver is false, the service keeps the playlist it has, which may be the one
            // the list adopted from it.
            audioService.setPlaylist(playlist);
        }
        // Player type 2 is also sent as PLAYER_TYPE on every play and start intent in this class.
        audioService.playerType = 2;
        audioService.setUseCache(true);
    }

    /** Plays a row from the position the cache keeps for it. */
    private void playEpisode(int position) {
        // With no service bound, nothing plays. The caller gets no message.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }
        // The index is set before the hand-over, so the service's playlist already points at the
        // chosen row.
        playlist.setCurrentIndex(position);
        useThisPlaylist(true);
        Intent play = playerIntent(audioService.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", position).putExtra(EXTRA + "PLAYER_TYPE", 2);
        // Only a non-negative saved position goes out as SEEK_TO. For example, a saved 0 resumes
        // from the start.
        if (audioCacheService != null && audioCacheService.getInt(item.uri) >= 0) {
            play.putExtra(EXTRA + "SEEK_TO", audioCacheService.getInt(item.uri));
        }
        startService(play);
        // The service is bound if it is not already, which does nothing once audioRequested is
        // set.
        bindAudioService();
    }

    /** Previous and next go to the service while it plays this playlist; else they move the list's cursor. */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play && audioService != null) {
            // Play always hands this playlist to the service, even when it was playing another
            // one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            int position = playlist != null ? playlist.getCurrentIndex() : 0;
            startService(playerIntent(audioService.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", position).putExtra(EXTRA + "PLAYER_TYPE", 2));
        } else if ((id == R.id.pause || id == R.id.stop) && audioService != null) {
            startService(playerIntent(id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction()));
        } else if (id == R.id.prev || id == R.id.next) {
            // While the service plays this list, it moves the track, and the rows update from its
            // STATE_CHANGED broadcasts.
            if (isPlayingThisPlaylist()) {
                startService(playerIntent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction()));
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // Otherwise only the playlist's own cursor moves, and the redraw moves the
                // highlight.
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                }
                redrawRows();
            }
        } else if (id == R.id.indicator_repeat) {
            // The modes cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            if (mode == Playlist.RepeatMode.OFF) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            } else {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    // ---- Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
        // Share is removed here, and onPrepareOptionsMenu does not add it back.
        if (!shareEnabled) {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for a playlist the manager can expand, and only if the
        // menu resource has it.
        refreshItem = needRefreshAction ? menu.findItem(R.id.refresh) : null;
        if (refreshItem == null) {
            menu.removeItem(R.id.refresh);
        } else if (startProgressWhenReady) {
            showRefreshProgress();
        }
        // The base class's three-argument overload finishes the menu with the same inflater.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            // This runs each time the menu is prepared, including after
            // supportInvalidateOptionsMenu, so the goto item follows the service.
            gotoItem.setVisible(isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
        } else if (id == R.id.share) {
            // The text is chosen in order: an active service's text, else the list's current
            // episode, else "" so that share uses the app name.
            share(audioService != null && audioService.isActive() ? serviceNowPlayingText()
                    : playlist != null && playlist.getCurrentIndex() != -1 ? nowPlayingText(playlist.getCurrentItem()) : "");
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(playerIntent(audioService.getStopAction()));
            }
        } else if (id == R.id.refresh) {
            // The scroll position is stored first, so showPlaylist returns to it when the expanded
            // list arrives.
            saveListState();
            expandPlaylist();
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            if (playlist != null) {
                // A null status means no toast is shown.
                setRepeatMode(id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                        : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.goto_current_track) {
            // This is checked again at tap time, because the service may have moved on since the
            // menu was prepared.
            if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                setCurrentPlaylist(playlist);
                startActivity(episodeIntent(playlist.getCurrentIndex()));
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /** Sets the mode on the service and the playlist, keeps it under REPEAT_MODE and toasts a status text. */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            // Both the service and the list get the mode, so it holds whether or not the service
            // plays this playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The mode is stored in the shared preferences file named APP + "SoundBoardActivity",
        // under REPEAT_MODE.
        getSharedPreferences(APP + "SoundBoardActivity", Context.MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
        if (status != null && status.length() > 0) {
            // The toast is created once and then only gets new text.
            if (toast == null) {
                toast = Toast.makeText(this, status, Toast.LENGTH_SHORT);
            }
            toast.setText(status);
            toast.show();
        }
    }

    private void showRefreshProgress() {
        // With no menu item yet, the request is remembered and onCreateOptionsMenu calls this
        // again.
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshProgress() {
        // This also cancels a progress request that was still waiting for the menu.
        startProgressWhenReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
    }

    // ---- Share

    /** With no text, the app's name. */
    private void share(String text) {
        if (text.length() == 0) {
            // An empty text is replaced by the listening_to string filled in with the name from
            // AnalyticsIds.
            text = getString(R.string.listening_to, AnalyticsIds.getName(this, AnalyticsIds.getId(this)));
        }
        // The text is sent as plain text through ACTION_SEND to whichever app handles it.
        startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
    }

    private String serviceNowPlayingText() {
        String title = audioService.getNowPlayingText();
        // A title equal to the no_track string counts as no title. The uri is always appended.
        boolean titled = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track));
        // For example, a title of "Song" gives listening_to("Song") + " " + uri. With no title,
        // the text is the uri alone.
        return (titled ? getString(R.string.listening_to, title) + " " : "") + audioService.getCurrentItem().uri;
    }

    /** The details that follow the title in the share text. */
    String[] shareDetails(AudioItem item, String date) {
        // Subclasses can reorder or replace these. Null and empty entries are skipped when the
        // text is built.
        return new String[] {item.album, item.artist, date};
    }

    /** "Title (album, artist, date) uri", or the uri alone for an untitled episode. */
    private String nowPlayingText(AudioItem item) {
        StringBuilder details = new StringBuilder();
        // An empty or missing date string is not parsed.
        Date date = item.date != null && item.date.length() > 0 ? DateParser.parse(item.date) : null;
        // When there is no parsed date, the raw date string is used as it is, or null when there
        // is none.
        String when = date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.date;
        for (String detail : shareDetails(item, when)) {
            if (detail != null && detail.length() > 0) {
                // The first detail opens " (" and each later one adds ", ". For example, album
                // "Live", no artist and date "Jan 5" give " (Live, Jan 5".
                details.append(details.length() > 0 ? ", " : " (").append(detail);
            }
        }
        String uri = item.uri != null ? item.uri : "";
        boolean titled = item.title != null && item.title.length() > 0;
        // The closing ")" is added only when some detail was written. For example:
        // listening_to("Ep 1 (Live, Jan 5) uri").
        return getString(R.string.listening_to, titled ? item.title + (details.length() > 0 ? details + ")" : "") + " " + uri : uri);
    }

    // ---- Life cycle

    @Override
    protected void onPause() {
        super.onPause();
        // This runs on every pause, so scroll and playback state are stored even when the activity
        // is only covered.
        saveListState();
    }

    /** An expanded playlist is expanded again, a saved one loaded again (up to a day old). */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A fixed playlist is never reloaded on restart.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = getManagerStatus();
            // EXPANDED leads to a fresh expansion and SAVED to a load with the one-day limit. Any
            // other status, such as a request still running, leaves things as they are.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // A null pending item is not written, so onCreate reads back null.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog shows. Otherwise the key is missing,
        // and getInt gives 0.
        if (showingTrackInfo && trackInfoView != null) {
            state.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The audio service is bound on every start, because onStop always unbinds it.
        bindAudioService();
        if (!cacheRequested) {
            cacheRequested = true;
            // BIND_AUTO_CREATE creates the cache service if it is not running. cacheConnection
            // then selects this screen's file.
            bindService(new Intent(APP + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // The receivers are made and registered once per start, and onStop unregisters them and
        // sets the array to null.
        if (receivers == null) {
            receivers = new BroadcastReceiver[] {new AudioCacheServiceReceiver(), new AudioServiceReceiver(), new SetRingtoneReceiver(), new PlaylistManagerReceiver()};
            // For example, "DOWNLOADED" becomes CACHE_BROADCAST + "DOWNLOADED".
            register(receivers[0], CACHE_BROADCAST, "DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "LOADED", "CANCELLED", "ERROR");
            register(receivers[1], PLAYER_BROADCAST, "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
            register(receivers[2], RINGTONE, "RINGTONE_SET", "ERROR");
            // Only this podcast's manager broadcasts match, because the prefix contains the
            // screen's name.
            register(receivers[3], managerPrefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
        }
    }

    private void register(BroadcastReceiver receiver, String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        // An intent with no category still matches, and one with categories must use only the
        // categories listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(receiver, filter);
    }

    /** Saves the playlist unless the manager saves or expands it, and lets go of the services and receivers. */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is saving or expanding, because either one already
        // writes the file.
        if (playlistExpandable && !isSavingOrExpanding()) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // A sync still running would otherwise keep touching the cache service after it is
            // unbound.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioRequested) {
            unbindService(audioConnection);
            audioRequested = false;
        }
        if (adapter() != null) {
            // The adapter stops reading from the cache before the service is unbound.
            adapter().setCacheStore((CacheStore) null);
        }
        if (cacheRequested) {
            unbindService(cacheConnection);
            cacheRequested = false;
        }
        if (receivers != null) {
            for (BroadcastReceiver receiver : receivers) {
                unregisterReceiver(receiver);
            }
            receivers = null;
        }
        // A view reference kept past onStop could be stale after recreation, so setStatusText
        // finds the view again.
        titleView = null;
        // The progress is hidden and the pending flag cleared. A busy manager after a restart
        // shows progress again only through onCreate or expandPlaylist.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTrackTask != null) {
            // Cancelling the fetch stops it from reaching a destroyed screen.
            pendingTrackTask.cancel(true);
        }
        resetTrackInfoDialog();
        audioService = null;
    }

    private void bindAudioService() {
        if (!audioRequested) {
            audioRequested = true;
            // The START action carries PLAYER_TYPE 2, just like the play intents.
            Intent start = new Intent(APP + "audio.action.START", null, this, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 2);
            bindService(start, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /** An idle service takes this playlist; one that plays the same playlist lends us its copy, which follows the player. */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service as a reference whose get may return null, which the
            // check below allows for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                // An idle service, with no playlist or an empty one, is given this list.
                if (playing == null || playing.size() == 0) {
                    useThisPlaylist(true);
                } else if (playlist.isSameAs(playing)) {
                    // The list adopts the service's instance, so its current index and state
                    // follow the player without copying.
                    playlist = playing;
                    useThisPlaylist(false);
                    showPlaylist();
                }
                // A service playing a different playlist is left alone. The cache is synced in
                // every case once a playlist exists.
                syncCache();
            }
            // The options menu is rebuilt, so goto_current_track reflects the new service.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** This screen's cache file is selected first, so every later lookup reads it. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // The cache file is selected before the adapter or the sync reads any entry.
            audioCacheService.selectCache(cacheFile);
            if (adapter() != null) {
                adapter().setCacheStore(audioCacheService);
            }
            syncCache();
        }

        public void onServiceDisconnected(ComponentName name) {
            // The rows fall back to the NONE state until the service binds again.
            audioCacheService = null;
            if (adapter() != null) {
                adapter().setCacheStore((CacheStore) null);
            }
        }
    };

    private void syncCache() {
        if (cacheSyncTask != null) {
            // Only the newest sync runs, and an older one stops at its next loop check.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Brings the cache's entries in line with the disk and the player: a download whose file is gone
     * is no longer downloaded, queued downloads start when auto-download is on, episodes that no
     * longer play are STOPPED and the playing one takes the player's state.
     */
    private final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... none) {
            // The fields are copied once at the start, because the main thread can replace them
            // while this loop runs.
            Playlist episodes = playlist;
            AudioCacheService cache = audioCacheService;
            AudioService player = audioService;
            boolean changed = false;
            if (episodes == null || cache == null) {
                return false;
            }
            // When downloads cannot be verified, every entry marked downloaded is cleared, whether
            // or not its file exists.
            boolean filesReadable = NetworkPolicy.canVerifyDownloads();
            boolean autoDownload = NetworkPolicy.isAutoDownloadEnabled();
            // The playing item is taken only when the service plays this same playlist.
            AudioItem playing = player != null && episodes.isSameAs(player.getPlaylist()) ? player.getCurrentItem() : AudioItem.empty();
            // A cancel is checked before each row, so a cancelled sync stops partway through.
            for (int i = 0; i < episodes.size() && !isCancelled(); i++) {
                AudioItem item = episodes.getItem(i);
                boolean isPlaying = item.matches(playing);
                if (cache.contains(item.uri)) {
                    CacheItem entry = cache.getItem(item.uri);
                    if (entry.downloaded && !(filesReadable && new File(cache.getPath(item.uri)).exists())) {
                        cache.putBoolean(item.uri, false);
                        changed = true;
                    }
                    // A queued entry with auto-download on is only started, never reset, because
                    // the stop check below is in the else branch.
                    if (autoDownload && entry.state == CacheItem.CacheState.QUEUED) {
                        if (item.isRemote() && !item.type.isLiveStream()) {
                            cache.startDownload(item.uri, false, false);
                        }
                    } else if (!isPlaying && (entry.state == CacheItem.CacheState.PLAYING || entry.state == CacheItem.CacheState.STREAMING)) {
                        // An entry left as PLAYING or STREAMING for an episode that no longer
                        // plays becomes STOPPED.
                        cache.putType(item.uri, CacheItem.CacheState.STOPPED);
                        changed = true;
                    }
                }
                if (isPlaying && (player.isPlaying() || player.isPaused())) {
                    // The player's state is mapped in this order: paused first, then streaming,
                    // then playing.
                    cache.putType(item.uri, player.isPaused() ? CacheItem.CacheState.PAUSED
                            : player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (changed) {
                // This runs on the main thread, and the rows redraw only when some entry changed.
                redrawRows();
            }
        }
    }

    private void setStatusText(String text) {
        // The text is always stored, even when the layout has no track_title view to show it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // ---- Track info: dialog 2, and dialog 3 while it is fetched

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept so that updateTrackInfoText and onSaveInstanceState can reach its
            // fields.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Both the button and a cancel clear the flag, so a recreation does not reopen
                    // the dialog.
                    showingTrackInfo = false;
                }
            };
            return new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).a(cancelled).b();
        }
        if (id == 3) {
            // The progress dialog is indeterminate, with no count.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // The fetch stops; the next request builds a new progress dialog
                    if (pendingTrackTask != null) {
                        pendingTrackTask.cancel(true);
                        resetTrackInfoDialog();
                        removeDialog(3);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Dialog 2 shows the fields; dialog 3 starts the fetch: a stream's status page, an asset's or a remote file's tags. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The item is read before the branches, and only dialog 3 uses it.
        AudioItem item = pendingTrackItem;
        if (id == 2) {
            // The fields are drawn again each time dialog 2 is shown.
            updateTrackInfoText();
        } else if (id != 3) {
            return;
        } else if (item == null) {
            // Nothing to fetch, e.g. the fetch ended while the screen was recreated
            uiHandler.post(noTrackInfo());
        } else if (item.type.isLiveStream()) {
            // A uri equal to lastBadHtml is not fetched again and shows empty info at once. A null
            // uri also takes that path.
            if (isNewBadHtml(item.uri)) {
                StreamInfoTask task = new StreamInfoTask(streamInfoListener(item));
                pendingTrackTask = task;
                task.execute(item.uri);
            } else {
                showTrackInfo(item, ShoutcastInfo.empty());
            }
        } else if (item.isAsset()) {
            ShoutcastTask task = new ShoutcastTask(metadataListener(item));
            String folder = playlist.folder;
            try {
                // With a folder, the asset path is folder + "/" + uri. For example, "audio" and
                // "ep1.mp3" give "audio/ep1.mp3".
                task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
                // The task is stored only after openFd succeeded, so a failed open leaves no
                // pending task.
                pendingTrackTask = task;
            } catch (IOException e) {
                // The dialog shows what the episode itself holds
                resetTrackInfoDialog();
                // The listener is posted rather than run, so it runs after onPrepareDialog
                // returns.
                uiHandler.post(unreadableTrackInfo(item));
            }
        } else {
            // Any other episode is a remote file, whose tags are fetched by uri.
            DownloadInfoTask task = new DownloadInfoTask(metadataListener(item));
            pendingTrackTask = task;
            task.execute(item.uri);
        }
    }

    private boolean isNewBadHtml(String uri) {
        // A null uri counts as known, so it is not fetched.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** A stream's status page for the episode (empty: none), shown in dialog 2 on the main thread. */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Listeners call this from a fetch, so the work is posted to the main thread.
        uiHandler.post(new Runnable() {
            public void run() {
                // The progress dialog is removed, not just hidden, so the next request builds a
                // new one.
                removeDialog(3);
                resetTrackInfoDialog();
                String newline = System.getProperty("line.separator");
                // Null and the shared empty instance, compared by identity, both count as having
                // no status page.
                boolean known = info != null && info != ShoutcastInfo.empty();
                // A song title is added after a blank line. For example, "Show" and "Tune" give
                // "Show", an empty line, then "Tune".
                trackInfoTitle = known && info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                // The first line reads online or offline, depending on whether serverStatus is 0.
                // Then come the current and unique listeners, the peak, the maximum and the
                // bitrate, one per line.
                trackInfoShoutcast = !known ? "" : getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                        + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                        + getString(R.string.metadata_bitrate, info.bitrate);
                // A stream has no tags, so these sections are hidden in dialog 2.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // The scroll is reset before the text is drawn, so the posted scroll in
                // updateTrackInfoText goes to the top.
                prepareTrackInfoDialog();
                updateTrackInfoText();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /** The fetch is over: no episode or task is pending. */
    void resetTrackInfoDialog() {
        // Clearing the pending item means a recreated screen does not start the fetch again.
        pendingTrackTask = null;
        pendingTrackItem = null;
    }

    /** New info is shown from the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Puts the fields into dialog 2 once it exists; an empty one hides its heading, line and text. */
    void updateTrackInfoText() {
        // Before dialog 2 exists, the fields are only stored, and onPrepareDialog draws them
        // later.
        if (trackInfoView == null) {
            return;
        }
        boolean titled = trackInfoTitle != null && trackInfoTitle.length() > 0;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(titled ? trackInfoTitle : getString(R.string.track_has_no_title));
        // Each row holds the heading, divider and text ids, in the same order as the values below.
        // A new section needs an entry in both arrays.
        int[][] sections = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text},
        };
        String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        for (int i = 0; i < sections.length; i++) {
            // A null or empty value hides the section's heading, line and text together.
            boolean shown = values[i] != null && values[i].length() > 0;
            for (int viewId : sections[i]) {
                trackInfoView.findViewById(viewId).setVisibility(shown ? View.VISIBLE : View.GONE);
            }
            if (shown) {
                ((TextView) trackInfoView.findViewById(sections[i][2])).setText(values[i]);
            }
        }
        // Once the dialog has laid out its text
        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // The offset is copied now, so a later change to the field does not move this scroll.
        final int scrollY = trackInfoScrollY;
        scroller.post(new Runnable() {
            public void run() {
                scroller.scrollTo(0, scrollY);
            }
        });
    }

    // ---- Set as ringtone, notification or alarm sound (groups 1, 2, 3)

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no write-settings check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void dropSoundRequest() {
        // -1 in both fields means no sound request is waiting.
        soundRequestType = -1;
        soundRequestRow = -1;
    }

    /** After a yes, the system's write-settings screen (request code 50). */
    private void askForWriteSettings(int type, int row) {
        // The request is stored first, because the answer comes back later through
        // onActivityResult with code 50.
        soundRequestType = type;
        soundRequestRow = row;
        confirm(R.string.write_settings_permission_request, new Runnable() {
            public void run() {
                // The package uri opens the settings page for this app.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), 50);
            }
        });
    }

    /** The storage permission, requested with the group as its code; when held, the sound is set at once. */
    private void requestFilePermission(final int type, int row) {
        // The stored type and row are used again in onRequestPermissionsResult.
        soundRequestType = type;
        soundRequestRow = row;
        final String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission[0]) == PackageManager.PERMISSION_GRANTED) {
            // With the permission already held, the sound is set at once and the request dropped.
            setMediaAsSound(row, type);
            dropSoundRequest();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission[0])) {
            confirm(R.string.file_save_permission_request, new Runnable() {
                public void run() {
                    // The group, 1 to 3, doubles as the request code, so
                    // onRequestPermissionsResult can recover it.
                    ActivityCompat.requestPermissions(PodcastListScreen.this, permission, type);
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, permission, type);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes outside 1 to 3 are not this screen's, and go to the base class.
        if (requestCode < 1 || requestCode > 3) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The row comes from the stored request and the group from the request code.
            setMediaAsSound(soundRequestRow, requestCode);
        }
        // The request is dropped after every result, granted or not.
        dropSoundRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The result code is not read. Only a permission granted now, with a request still
            // stored, continues to the storage step.
            if (canWriteSettings() && soundRequestType != -1 && soundRequestRow != -1) {
                requestFilePermission(soundRequestType, soundRequestRow);
            } else {
                dropSoundRequest();
            }
        }
        // The base class sees every activity result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Group 1, 2 or 3 as a RingtoneManager type; needs mounted storage, no live stream and, for a ringtone, a phone. */
    private void setMediaAsSound(int row, int group) {
        // Group 1 becomes a ringtone, group 2 a notification, and anything else an alarm.
        int type = group == 1 ? RingtoneManager.TYPE_RINGTONE : group == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
        String typeName = getString(group == 1 ? R.string.ringtone : group == 2 ? R.string.notification_sound : R.string.alarm_sound);
        AudioItem item = playlist != null ? playlist.getItem(row) : null;
        TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The checks run in order: mounted storage, an item, not a live stream, then a phone for a
        // ringtone. Only the first failure is shown.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        } else if (item == null) {
            Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        } else if (type == RingtoneManager.TYPE_RINGTONE && phone != null && phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The service gets the item, the playlist's folder and the RingtoneManager type.
            intent.putExtra(RINGTONE + "AUDIO_ITEM", item);
            intent.putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder);
            intent.putExtra(RINGTONE + "RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    /** Yes runs the action; no or a cancel drops the request. */
    private void confirm(int message, final Runnable onYes) {
        // One listener serves both buttons and checks "which" to tell yes from no.
        DialogInterface.OnClickListener answered = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onYes.run();
                } else {
                    dropSoundRequest();
                }
            }
        };
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.b(getString(message));
        builder.a(answered);
        builder.b(answered);
        builder.a(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog without an answer also drops the waiting request.
                dropSoundRequest();
            }
        });
        // The dialog is built and shown at once. It is not managed through showDialog.
        builder.b().show();
    }

    // ---- Receivers

    /** While the service plays this playlist: state changes redraw the rows, errors go to the status line. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist are ignored entirely.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ((PLAYER_BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                redrawRows();
            } else if ((PLAYER_BROADCAST + "ERROR").equals(intent.getAction()) && intent.getStringExtra(EXTRA + "ERROR_MESSAGE") != null) {
                setStatusText(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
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
     * A loaded or expanded playlist, with repeat off and this screen's shuffle mode, replaces the
     * list's and goes to the service; a loaded one is saved at once. Not loaded: expand it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The prefix is stripped. For example, the prefix plus "broadcast.PLAYLIST_LOADED"
            // gives "PLAYLIST_LOADED".
            String action = intent.getAction().substring((managerPrefix + "broadcast.").length());
            if (action.equals("PLAYLIST_LOADED") || action.equals("PLAYLIST_EXPANDED")) {
                // The playlist is not in the broadcast, so it is read from the manager's static
                // slot.
                Playlist result = getCurrentPlaylist();
                if (result != null) {
                    result.repeatMode = Playlist.RepeatMode.OFF;
                    result.shuffleMode = getShuffleMode();
                    // The service is given the new playlist before the field changes, because
                    // handToPlayer compares the service's playlist with the old list instance.
                    handToPlayer(result);
                    playlist = result;
                    showPlaylist();
                    if (action.equals("PLAYLIST_LOADED")) {
                        // A freshly loaded playlist is saved back at once, so the modes set here
                        // are written to the file.
                        savePlaylist();
                    }
                    supportInvalidateOptionsMenu();
                }
                // The progress is hidden even when the slot was empty.
                if (action.equals("PLAYLIST_EXPANDED")) {
                    hideRefreshProgress();
                }
            } else if (action.equals("PLAYLIST_NOT_LOADED")) {
                // A playlist that could not be loaded is expanded from the resources.
                expandPlaylist();
            } else if (action.equals("ERROR") && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                hideRefreshProgress();
            }
        }
    }

    /** The service takes the new playlist unless it plays another; its current episode and state carry over. */
    private void handToPlayer(Playlist newPlaylist) {
        // Without a bound service, the playlist reaches the player later, through audioConnection.
        if (audioService == null) {
            return;
        }
        Playlist playing = audioService.getPlaylist();
        if (playing != null && playing.size() > 0) {
            // A service playing some other playlist keeps it.
            if (!playing.isSameInstance(playlist) && !playing.isSameAs(newPlaylist)) {
                return;
            }
            AudioItem current = audioService.getCurrentItem();
            // The current episode is found by item first, then by uri. For example, a reloaded
            // item that no longer matches is still found by its uri.
            int index = newPlaylist.indexOf(current);
            newPlaylist.setCurrentIndex(index != -1 ? index : newPlaylist.indexOfUri(current.uri));
            // The service's playback state carries over, so the new list shows the same state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /** Redraws on changes, plays a download that asked for it, syncs again when this cache file loads and toasts errors. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast prefix is stripped, and row is -1 when the uri is missing or not in
            // this playlist.
            String action = intent.getAction().substring(CACHE_BROADCAST.length());
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            int row = playlist != null && uri != null ? playlist.indexOfUri(uri) : -1;
            if (action.equals("STATUS_CHANGE")) {
                redrawRows();
            } else if (action.equals("DOWNLOADED") || action.equals("ALREADY_IN_CACHE")) {
                // Only a download asked for as "download and play", and only for a row of this
                // list, starts playback.
                if (row != -1 && intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)) {
                    if (audioService != null) {
                        useThisPlaylist(true);
                    }
                    // The PLAY action is built from the prefix rather than asked from the service,
                    // which may not be bound yet.
                    startService(playerIntent(APP + "audio.action.PLAY").putExtra(EXTRA + "TRACK_INDEX", row).putExtra(EXTRA + "PLAYER_TYPE", 2));
                    bindAudioService();
                }
            } else if (action.equals("DELETED")) {
                // The toast appears only for this list's episodes.
                if (row != -1) {
                    Toast.makeText(PodcastListScreen.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if (action.equals("LOADED")) {
                // A load of another screen's cache file is ignored.
                if (cacheFile.equals(intent.getStringExtra(EXTRA + "FILENAME"))) {
                    syncCache();
                    redrawRows();
                }
            } else if (action.equals("ERROR")) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // A missing or empty message shows no toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(PodcastListScreen.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
