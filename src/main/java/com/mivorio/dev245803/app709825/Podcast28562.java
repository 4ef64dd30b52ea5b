/*
 * Shows a podcast's episode list and drives playback, download and track-info actions for it
 * through shared background services. onCreate either builds the playlist from resource arrays or
 * asks the playlist manager service to load or expand it, and PlaylistManagerReceiver later
 * installs the result. onStart binds the audio and audio cache services and registers four
 * receivers; onStop saves the playlist, cancels the cache pass and undoes every binding and
 * registration, so the two must stay paired. The playlist, audioService and cacheService fields
 * are shared by the connection callbacks, the receivers, the menus and CacheSyncTask, which
 * reconciles cache entries with the playback state.
 */
package com.mivorio.dev245803.app709825;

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
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;

/**
 * Podcast episode list screen. It shares one AudioService and one AudioCacheService with other
 * screens, so most player actions first check that the service is playing this screen's playlist
 * (via isSameAs) before touching its state.
 */
public class Podcast28562 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.EpisodeMenuListener {

    /**
     * Key under which setRepeatMode stores the repeat mode's enum name in a named preferences
     * file.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Key for the playlist's current index, written by saveListPosition into the activity's own
     * preferences.
     */
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Key for the first fully visible list row; saveListPosition writes it and refreshList scrolls
     * back to it.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Name of this screen's cache listing; cacheConnection selects it on the cache service, and a
     * LOADED broadcast is acted on only when its filename extra equals it.
     */
    private static final String CACHE_FILENAME = "Podcast28562_cache.dat";

    /**
     * Id of the track-info dialog used with showDialog and onCreateDialog; the progress dialog
     * shown while info is fetched uses the literal id 3.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Bundle key for the track-info scroll offset; the keys from here down to GETTING_TRACK_INFO
     * are used only with the instance-state Bundle.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String DESCRIPTION = "TrackInfoDescription";

    private static final String SHOUTCAST = "TrackInfoShoutcast";

    private static final String YEAR = "TrackInfoYear";

    private static final String ARTIST = "TrackInfoArtist";

    private static final String ALBUM = "TrackInfoAlbum";

    private static final String TITLE = "TrackInfoTitle";

    private static final String LAST_BADSEVEN_HTML = "LastBad7Html";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Filename passed to the playlist manager service when this screen's playlist is loaded, saved
     * or expanded.
     */
    private static final String PLAYLIST_FILE = "Podcast28562_playlist.json";

    /**
     * While false, onCreateEpisodeContextMenu never offers "download" or "download and play". Downloads
     * can still arrive through queued cache items or the download intent.
     */
    private static boolean offlineCacheEnabled = false;

    /**
     * Shared by every instance of this screen; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained from the binder in audioConnection and cleared in onDestroy. Other screens use the
     * same service, so callers compare its playlist with this.playlist through isSameAs before
     * changing its state.
     */
    private AudioService audioService;

    /**
     * Each receiver field is non-null while its receiver is registered: onStart creates and
     * registers one only when the field is null, and onStop unregisters it and sets the field back
     * to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheBinding is set when bindService is issued in onStart, and cacheBound is set when the
     * connection arrives. onStart binds only when both are false; onStop unbinds when either is
     * true and then resets both.
     */
    private boolean cacheBound;

    private boolean cacheBinding;

    /**
     * Cache service obtained from cacheConnection's binder. It is also handed to the list adapter
     * as its CacheStore, so rows can show download state.
     */
    private AudioCacheService cacheService;

    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Latest background cache reconciliation pass; startCacheSync replaces it and onStop cancels
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info text. It survives recreation through the Bundle, is
     * reapplied in onPrepareDialog and is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track-info dialog, filled by fillTrackInfo. Each of these strings hides
     * its dialog section when it is null or empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose track info is being fetched. Context group 6 sets it before showDialog(3);
     * showTrackInfo, task failure and cancelling the progress dialog clear it. It is saved in the
     * Bundle, so onCreate knows a fetch was under way.
     */
    AudioItem pendingItem;

    /**
     * Running metadata fetch for pendingItem; onDestroy and cancelling the progress dialog cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live stream whose status query failed for a reason other than the
     * connection. differsFromLastBad compares against it, and it is carried through the Bundle.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist that must be expanded. It routes the
     * playlist through the manager service and makes onStop save it.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next audio-service connection, or refreshList with a bound service, starts
     * track 0 and then clears it. onCreate resets it to false.
     */
    private boolean pendingRefresh;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Toolbar refresh item. It stays null until onCreateOptionsMenu keeps it, and is null again
     * when needRefreshAction makes the menu drop it; the refresh animation works through it.
     */
    private MenuItem refreshItem;

    /**
     * Records a request to start the refresh animation made before the menu existed.
     * onCreateOptionsMenu starts the animation once refreshItem is known; the flag is also saved
     * in the Bundle.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open. Its button and cancel listeners clear it, and it
     * is saved in the Bundle.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist. It is replaced by the manager's loaded or expanded playlist, and by
     * the service's own instance when the service already holds an equivalent one, so index and
     * playback state live in one object.
     */
    private Playlist playlist;

    private CacheStore cacheListing;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    /**
     * Last swatch color reported by onToolbarSwatchReady; a report of -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Last text given to showStatusText. It is saved in the Bundle and shown again in onCreate.
     */
    private String statusText;

    /**
     * Holds -1 until onCreate takes an id from AnalyticsIds.getId. The share fallbacks turn it
     * into a name with AnalyticsIds.getName.
     */
    int colorIndex = -1;

    /**
     * Context group and playlist index of a set-as-sound action waiting for a permission answer;
     * -1 means none is pending. Declining or cancelling a dialog resets both, and so does each
     * permission result.
     */
    private int pendingGroupId = -1;

    private int pendingItemId = -1;

    /**
     * Default play mode, read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by setRepeatMode, so repeated taps change its text instead of creating
     * new toasts.
     */
    private Toast toast = null;

    private int swatchColorUnset = -536870913;

    private int swatchColorDefault = -536870913;

    /**
     * Audio-service binding state. serviceBindPending is set when bindService is issued and
     * serviceConnected when the connection arrives. bindAudioService binds only when both are
     * false, and onStop unbinds when either is true.
     */
    private boolean serviceConnected = false;

    private boolean serviceBindPending = false;

    /**
     * The set-as ringtone, notification and alarm context groups 1 to 3 act only while their flag
     * is true.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the share context item and its action; shareMenuEnabled decides whether
     * the toolbar share item is kept.
     */
    private boolean shareEnabled = false;

    private boolean shareMenuEnabled = false;

    /**
     * Visibility that the next blinker tick applies to the current-time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that created it. The
     * track-info code uses it to remove and show dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Receives the shared audio service. When the service already holds a non-empty playlist
     * equivalent to this one, the screen adopts the service's instance; when it holds none or an
     * empty one, the screen's playlist is handed over. A different non-empty playlist from another
     * screen is left untouched. A cache pass then runs, a pending start plays track 0, and the
     * options menu is rebuilt so goto_current_track reflects the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast28562.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast28562.this.serviceConnected = true;
            Podcast28562.showsSeekBar();
            if (Podcast28562.this.playlist != null && Podcast28562.this.audioService != null) {
                Playlist playlist = Podcast28562.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Podcast28562.this.playlist.isSameAs(playlist)) {
                        // Replacing the local playlist with the service's object makes the list
                        // rows and the service share one current index and playback state.
                        Podcast28562.this.playlist = playlist;
                        Podcast28562.this.audioService.playerType = 2;
                        Podcast28562.this.audioService.setUseCache(Podcast28562.usesAudioCache());
                        Podcast28562.usesAudioCache();
                        PodcastListAdapter podcastListAdapter = (PodcastListAdapter) Podcast28562.this.recyclerView.getAdapter();
                        if (podcastListAdapter != null) {
                            podcastListAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Podcast28562.this.audioService.setPlaylist(Podcast28562.this.playlist);
                    Podcast28562.this.audioService.playerType = 2;
                    Podcast28562.this.audioService.setUseCache(Podcast28562.usesAudioCache());
                }
                Podcast28562.usesAudioCache();
                Podcast28562.this.startCacheSync();
                if (Podcast28562.this.pendingRefresh) {
                    Podcast28562.this.playTrackAt(0);
                    Podcast28562.this.pendingRefresh = false;
                }
            }
            // Rebuilding the menu reruns onPrepareOptionsMenu, which needs audioService to decide
            // whether goto_current_track is visible.
            Podcast28562.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast28562.this.serviceConnected = false;
        }
    };

    /**
     * Selects this screen's cache listing on the shared cache service. Cached playback is turned
     * on only when the audio service is playing this playlist. The adapter gets the store so rows
     * can show download state, and a reconciliation pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast28562.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Podcast28562.this.cacheBound = true;
            Podcast28562.this.cacheService.selectCache(CACHE_FILENAME);
            Podcast28562.usesAudioCache();
            if (Podcast28562.this.audioService != null && Podcast28562.this.playlist != null
                    && Podcast28562.this.playlist.isSameAs(Podcast28562.this.audioService.getPlaylist())) {
                Podcast28562.this.audioService.setUseCache(true);
            }
            PodcastListAdapter podcastListAdapter = (PodcastListAdapter) Podcast28562.this.recyclerView.getAdapter();
            if (podcastListAdapter != null) {
                podcastListAdapter.setCacheStore(Podcast28562.this.cacheService);
            }
            Podcast28562.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // On disconnect the adapter loses its cache store, so rows stop showing cache state
            // until the next connection.
            Podcast28562.this.cacheBound = false;
            Podcast28562.this.cacheListing = null;
            Podcast28562.usesAudioCache();
            PodcastListAdapter podcastListAdapter = (PodcastListAdapter) Podcast28562.this.recyclerView.getAdapter();
            if (podcastListAdapter != null) {
                podcastListAdapter.setCacheStore((CacheStore) null);
            }
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, making the time blink. A tick
     * does nothing while the view has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast28562.this.currentTimeView != null) {
                if (Podcast28562.this.blinkVisible) {
                    Podcast28562.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast28562.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Podcast28562.this.blinkVisible = !Podcast28562.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service position; a position of -1 shows 0:00.
     * The runnable reposts itself after 1000 ms only while the service is playing, so updates stop
     * once it pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast28562.this.audioService != null) {
                if (Podcast28562.this.seekBar != null) {
                    int position = Podcast28562.this.audioService.getPosition();
                    if (position != -1) {
                        Podcast28562.this.seekBar.setProgress(position);
                        Podcast28562.this.setCurrentTimeText(Podcast28562.formatTime(position));
                    } else {
                        Podcast28562.this.seekBar.setProgress(position);
                        Podcast28562.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast28562.this.audioService.isPlaying()) {
                        Podcast28562.this.seekBar.postDelayed(Podcast28562.this.progressUpdater, 1000L);
                    }
                } else {
                    Podcast28562.showsSeekBar();
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the list, restores Bundle state, then obtains the playlist. When the manager service
     * is idle, an expandable playlist is loaded from PLAYLIST_FILE and a fixed one is built
     * straight from the resource arrays. When the manager is already loading or expanding, no
     * request is sent; its broadcast reaches PlaylistManagerReceiver once onStart has registered
     * it, and only the refresh state is set up here.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Podcast28562_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // A colorIndex already set is kept; only -1 triggers the lookup.
        if (this.colorIndex == -1) {
            this.colorIndex = AnalyticsIds.getId(this);
        }
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            // restoringTrackInfo becomes true when a track-info dialog was showing or a track-info fetch was in
            // progress before recreation.
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString(LAST_BADSEVEN_HTML);
            this.pendingItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString(TITLE);
            this.trackInfoAlbum = bundle.getString(ALBUM);
            this.trackInfoArtist = bundle.getString(ARTIST);
            this.trackInfoYear = bundle.getString(YEAR);
            this.trackInfoShoutcast = bundle.getString(SHOUTCAST);
            this.trackInfoDescription = bundle.getString(DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingRefresh = false;
        if (!Podcast28562_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28562_track_types, R.array.Podcast28562_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // On a normal start the stored file is accepted for one day (86,400,000 ms). While
                // track info is shown or being fetched, the age passed is 0.
                long maxAgeMillis = 0;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 86400000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously with manual expansion, repeat off and
                // the episode screen's class name, and refreshList shows it at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast28562/podcast_playlist_709825_245803_28562";
                Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Podcast28562_track_files, R.array.Podcast28562_track_titles, R.array.Podcast28562_track_descriptions, R.array.Podcast28562_track_types);
                withTracks.expandMode = Playlist.ExpandMode.MANUAL;
                withTracks.shuffleMode = currentShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.className = "com.mivorio.dev245803.app709825.Podcast28562_Episode";
                this.playlist = withTracks.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the Bundle
            // values stand.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28562_track_types, R.array.Podcast28562_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast28562_PlaylistManager.isExpanding(this)) {
                // With no menu yet, startRefreshAnimation only records startProgressWhenReady for
                // onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file. The result arrives as a
     * PlaylistManagerReceiver broadcast. maxAgeMillis is the maximum age in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.action.LOAD", null, this, Podcast28562_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When a stopped screen returns, an expandable playlist is refreshed according to the
     * manager's last recorded status. EXPANDED triggers a new expansion, and SAVED reloads the
     * file with a one-day age. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus lastStatus = Podcast28562_PlaylistManager.readStatus(this);
            if (lastStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (lastStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved so onCreate can tell that a fetch was running and pass a zero age to loadPlaylist.
        if (this.pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
        }
        bundle.putString(LAST_BADSEVEN_HTML, this.lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll key is written only while the dialog is open with its view; otherwise
        // onCreate restores the default of 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        bundle.putString(TITLE, this.trackInfoTitle);
        bundle.putString(ALBUM, this.trackInfoAlbum);
        bundle.putString(ARTIST, this.trackInfoArtist);
        bundle.putString(YEAR, this.trackInfoYear);
        bundle.putString(SHOUTCAST, this.trackInfoShoutcast);
        bundle.putString(DESCRIPTION, this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) lets the running fetch thread be interrupted, and the AsyncTask does not
        // call onPostExecute after cancellation.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll position here lets refreshList scroll back to the same row when the
        // list is rebuilt.
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Binds both services and registers the receivers; onStop undoes all of it. The flag and null
     * checks keep a repeated onStart from binding or registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            // BIND_AUTO_CREATE creates the cache service if it is not running; the connection
            // arrives later in cacheConnection.
            bindService(new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Registers for the cache service's download, status, delete, load, cancel and error
        // broadcasts.
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }
        // Registers for the audio service's state, now-playing text, position, track and error
        // broadcasts.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev245803.app709825.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // Playlist manager results for loads, saves, expansions and errors arrive through this
        // receiver.
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. The
     * adapter's cache store is detached before the cache service is unbound. Receivers are
     * unregistered and cached views forgotten, so the next onStart begins from null fields.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast28562_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceConnected || this.serviceBindPending) {
            unbindService(this.audioConnection);
            this.serviceConnected = false;
            this.serviceBindPending = false;
        }
        PodcastListAdapter podcastListAdapter = (PodcastListAdapter) this.recyclerView.getAdapter();
        if (podcastListAdapter != null) {
            podcastListAdapter.setCacheStore((CacheStore) null);
        }
        if (this.cacheBound || this.cacheBinding) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
        }
        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The share item is kept only when shareMenuEnabled is set, and the refresh item only when
     * needRefreshAction is set. A refresh requested before the menu existed starts its animation
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * goto_current_track is shown only when the service plays an equivalent playlist and that
     * playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (this.playlist == null || this.audioService == null) {
                gotoItem.setVisible(false);
            } else {
                gotoItem.setVisible(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() != -1);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. Shuffle items, repeat items without a playlist and
     * unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            // With the service inactive, the share text describes the playlist's current item
            // through buildListeningText. With it active, the now-playing text (unless it equals
            // the no_track string) is followed by the current item's uri. Example: now-playing "Ep
            // 5" and uri U give listening_to formatted with "Ep 5", then a space and U. An empty
            // result falls back to listening_to with the AnalyticsIds name.
            case R.id.share: {
                String listeningText = "";
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        listeningText = buildListeningText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                }
                String shareText = listeningText;
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AnalyticsIds.getName(this, this.colorIndex)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Saving the row first lets refreshList restore it after the expanded playlist
            // arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    break;
                }
                handled = false;
                break;
            // The episode screen gets only the index in its intent. The playlist itself is passed
            // through Podcast28562_PlaylistManager.setCurrentPlaylist before launching.
            case R.id.goto_current_track:
                if (this.playlist == null || this.audioService == null) {
                    Toast.makeText(this, (int) R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (!matches || currentIndex == -1) {
                        Toast.makeText(this, (int) R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        Intent episodeIntent = new Intent(this, Podcast28562_Episode.class);
                        episodeIntent.addFlags(67108864);
                        episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast28562_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(episodeIntent);
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Dialog 2 inflates trackInfoView for onPrepareDialog to fill, and both its button and cancel
     * paths clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast28562.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast28562.this.showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and clears pendingItem. removeDialog discards the
                // managed dialog, so the next showDialog(3) creates it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast28562.this.trackInfoTask != null) {
                            Podcast28562.this.trackInfoTask.cancel(true);
                            Podcast28562.this.trackInfoTask = null;
                            Podcast28562.this.pendingItem = null;
                            Podcast28562.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills trackInfoView from the trackInfo fields; for
     * dialog 3 it starts the fetch for pendingItem, which ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, status, description) hides its
                // heading, line and text together when its string is null or empty. Example:
                // trackInfoYear "" hides year_heading, year_line and year_text.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is applied in a posted runnable rather than during
                        // preparation. This is the only place trackInfoScrollY is applied, so the
                        // offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast28562.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // A live stream queries its status through StreamInfoTask unless its uri equals
            // lastBadHtml, in which case empty info is shown at once. Other items read file
            // metadata: assets through ShoutcastTask on the asset descriptor, anything else
            // through DownloadInfoTask.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastBad(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ExpandListener() {
                            @Override
                            public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                Podcast28562.this.showTrackInfo(audioItem, shoutcastInfo, null);
                            }

                            @Override
                            public final void onError(String message, int code) {
                                // A uri that gave no status page is kept as lastBadHtml, so it is not queried again.
                                if (code != StreamInfoTask.ERROR_CONNECTION) {
                                    Podcast28562.this.lastBadHtml = audioItem.uri;
                                }
                                // A failed query still opens the dialog, with empty status info.
                                Podcast28562.this.showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
                    }
                } else {
                    this.pendingItem = audioItem;
                    MetadataListener metadataCallback = new MetadataListener() {
                        @Override
                        public final void onMetadataLoaded(TrackInfo trackInfo) {
                            Podcast28562.this.showTrackInfo(audioItem, null, trackInfo);
                        }
                    };
                    if (audioItem.isAsset()) {
                        ShoutcastTask shoutcastTask = new ShoutcastTask(metadataCallback);
                        this.trackInfoTask = shoutcastTask;
                        try {
                            // Assets sit under the playlist's folder when one is set. Example:
                            // folder "episodes" and uri "e1.mp3" open "episodes/e1.mp3"; a null or
                            // empty folder opens "e1.mp3".
                            String url = audioItem.uri;
                            String folder = this.playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            shoutcastTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened no task runs, so the state is cleared
                            // and the removal of the progress dialog is posted to run after this
                            // call returns.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast28562.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        DownloadInfoTask downloadInfoTask = new DownloadInfoTask(metadataCallback);
                        this.trackInfoTask = downloadInfoTask;
                        downloadInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item there is nothing to fetch, so the progress dialog is removed in a
                // posted runnable.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast28562.this.pendingItem = null;
                        Podcast28562.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Builds "title (artist, album, date) uri" and wraps it in the listening_to string. Missing
     * parts and their commas are skipped, and the parentheses are left out when artist, album and
     * date are all missing. An empty title leaves just the uri. Example: title "Ep 1", artist "A",
     * no album and date D give "Ep 1 (A, D formatted) U". A null item gives an empty argument.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String titleWithDetails = text + " (";
                    if (hasArtist) {
                        titleWithDetails = titleWithDetails + artist;
                        if (hasAlbum) {
                            titleWithDetails = titleWithDetails + ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted by DateUtils
                            // with a fixed flag value.
                            titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        titleWithDetails = titleWithDetails + album;
                        if (hasDate) {
                            titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (hasDate) {
                        titleWithDetails = titleWithDetails + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                    }
                    text = titleWithDetails + ")";
                }
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            } else {
                text = "";
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Returns false for a null url, so a live stream without a uri never starts a status query.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Called from the fetch callbacks. The task and pendingItem are cleared at once, while the
     * dialog work is posted to the handler: remove the progress dialog, fill the fields, reset the
     * scroll to the top, then show dialog 2, whose onPrepareDialog reads those fields.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast28562.this.removeDialog(3);
                    Podcast28562.this.fillTrackInfo(audioItem, shoutcastInfo, trackInfo);
                    Podcast28562.this.trackInfoScrollY = 0;
                    Podcast28562.this.showingTrackInfo = true;
                    Podcast28562.this.showDialog(2);
                    Podcast28562.this.differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * ShoutcastInfo.empty() is compared by reference, so only a real result adds the status block.
     * A non-empty song title is appended after a blank line: title "Radio" and song "Tune" give
     * "Radio", two separators, then "Tune". The status block lists online or offline (serverStatus
     * 0 is offline), current and unique listeners, peak, max and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info, TrackInfo trackInfo) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.serverStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year come from the file's tags; without them those sections stay hidden.
        this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
        this.trackInfoDescription = audioItem.description;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatch color of -1 keeps the previous toolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28562_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Produces "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Constant switches for this screen: showsSeekBar, showsNowPlayingText and showsTrackCount
     * return false and usesAudioCache returns true. setUseCache receives that true value in the
     * connection and autoplay paths.
     */
    private static boolean showsSeekBar() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    private static boolean showsTrackCount() {
        return false;
    }

    private static boolean usesAudioCache() {
        return true;
    }

    /**
     * Repeat mode applied to playlists arriving from the manager; later user changes go through
     * setRepeatMode.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.formatMillis(millis);
    }

    /**
     * The time view is looked up once and kept. When the layout has no time_current view the call
     * does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns false when the cache service is unbound or the url is null or empty; otherwise it
     * checks that a file exists at the path the service maps the url to.
     */
    private boolean cachedFileExists(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getPath(url)).exists();
    }

    private void startCacheSync() {
        // Every call cancels the previous background pass and starts a new one. The field holds the
        // latest one, which onStop cancels.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute();
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, newPlaylist is simply installed. If it holds this very
        // object, only the playback state is copied. If it holds a different object that is not
        // equivalent, the method returns without touching the service. For an equivalent object,
        // the service's current index is kept while it still points at the service's current item;
        // otherwise that item is looked up in newPlaylist with indexOf, then by uri. Example: an
        // episode at index 3 before and 5 after gives 5.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range is not applied, leaving newPlaylist's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The text is stored even when no track_title view exists, so it is saved in the Bundle and
     * shown again after recreation.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The cache service is shared, so uri-based broadcasts are matched against this playlist
     * before acting. STATUS_CHANGE redraws rows. A finished or already cached download with the
     * AUTOPLAY extra plays that track. DELETED toasts only for this playlist's items, LOADED for
     * CACHE_FILENAME starts a new pass, CANCELLED is ignored, and ERROR shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Podcast28562.usesAudioCache();
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast28562.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index = Podcast28562.this.playlist != null ? Podcast28562.this.playlist.indexOfUri(fromUri) : -1;
                    // For autoplay, the service gets this playlist and a PLAY intent carries the
                    // track index and player type 2. bindAudioService then makes sure the
                    // connection callback follows.
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false)) {
                        if (Podcast28562.this.audioService != null) {
                            Podcast28562.this.audioService.setPlaylist(Podcast28562.this.playlist);
                            Podcast28562.this.audioService.playerType = 2;
                            Podcast28562.this.audioService.setUseCache(Podcast28562.usesAudioCache());
                        }
                        Intent playIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, Podcast28562.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                        Podcast28562.this.startService(playIntent);
                        Podcast28562.this.bindAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast28562.this.playlist != null && Podcast28562.this.playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast28562.this, (int) R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                // Only a LOADED broadcast for this screen's cache file triggers a new pass and a
                // redraw.
                if (fileName != null && fileName.equals(CACHE_FILENAME)) {
                    Podcast28562.this.startCacheSync();
                    RecyclerView.Adapter adapter = Podcast28562.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28562.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast from the shared service is ignored unless the service is playing this
     * playlist, so another screen's playback does not update this one. State changes redraw rows,
     * position changes move the seek bar and time text, and errors become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast28562.this.isPlaybackActive()) {
                if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast28562.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED carries the position in milliseconds; a missing extra reads
                    // as 0.
                    if (Podcast28562.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
                        Podcast28562.this.seekBar.setProgress(position);
                        Podcast28562.this.setCurrentTimeText(Podcast28562.formatTime(position));
                    } else {
                        Podcast28562.showsSeekBar();
                    }
                } else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Podcast28562.showsNowPlayingText();
                } else if (!"com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast with a message replaces the status line; one without a
                    // message changes nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Podcast28562.this.showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist with the default repeat mode and
     * the current shuffle mode, sync it into the service and redraw. NOT_LOADED falls back to an
     * expansion. An ERROR whose status is ERROR_EXPANDING stops the refresh animation. SAVED needs
     * no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean pushToService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // pushToService is decided against the playlist held before this broadcast. It is
                // false with no service, or when the service holds a playlist not equivalent to
                // the old one, so another screen's playback is not replaced.
                if (Podcast28562.this.audioService == null || (Podcast28562.this.audioService.getPlaylist() != null && !Podcast28562.this.audioService.getPlaylist().isSameAs(Podcast28562.this.playlist))) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = Podcast28562.defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast28562.this.currentShuffleMode();
                Playlist currentPlaylist = Podcast28562_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast28562.this.playlist = currentPlaylist;
                    Podcast28562.this.playlist.repeatMode = repeatMode;
                    Podcast28562.this.playlist.shuffleMode = shuffleMode;
                    Podcast28562.this.syncServicePlaylist(Podcast28562.this.playlist);
                    Podcast28562.this.refreshList();
                    Podcast28562.this.savePlaylist();
                    if (pushToService) {
                        Podcast28562.this.audioService.setPlaylist(Podcast28562.this.playlist);
                        Podcast28562.this.audioService.playerType = 2;
                    }
                    Podcast28562.showsTrackCount();
                    Podcast28562.showsSeekBar();
                    Podcast28562.usesAudioCache();
                    Podcast28562.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing starts an expansion, and expandPlaylist asks the
                // manager to save the result.
                Podcast28562.this.expandPlaylist();
            } else if ("com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for LOADED. No save is requested here because expandPlaylist
                // already set SAVE_AFTER_EXPANDING.
                if (Podcast28562.this.audioService == null || (Podcast28562.this.audioService.getPlaylist() != null && !Podcast28562.this.audioService.getPlaylist().isSameAs(Podcast28562.this.playlist))) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = Podcast28562.defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast28562.this.currentShuffleMode();
                Playlist currentPlaylist = Podcast28562_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast28562.this.playlist = currentPlaylist;
                    Podcast28562.this.playlist.repeatMode = repeatMode;
                    Podcast28562.this.playlist.shuffleMode = shuffleMode;
                    Podcast28562.this.syncServicePlaylist(Podcast28562.this.playlist);
                    Podcast28562.this.refreshList();
                    if (pushToService) {
                        Podcast28562.this.audioService.setPlaylist(Podcast28562.this.playlist);
                        Podcast28562.this.audioService.playerType = 2;
                    }
                    Podcast28562.usesAudioCache();
                    Podcast28562.this.supportInvalidateOptionsMenu();
                }
                // The animation stops after every EXPANDED broadcast, even when no playlist was
                // available.
                Podcast28562.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Podcast28562.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev245803.app709825.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles this playlist's cache entries with storage and playback on a background thread.
     * Its Boolean result tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and service are read once into locals, so the whole pass works on the
            // same objects even if the fields change meanwhile.
            final Playlist playlist = Podcast28562.this.playlist;
            final AudioService audioService = Podcast28562.this.audioService;
            boolean changed;
            if (playlist != null && Podcast28562.this.cacheService != null) {
                // storageReadable comes from canVerifyDownloads and canDownload from
                // isAutoDownloadEnabled; both are read once per pass.
                boolean storageReadable = NetworkPolicy.canVerifyDownloads();
                boolean canDownload = NetworkPolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item. Each later use of isCurrent is also checked against
                    // isServicePlaylist.
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so a newer pass or onStop ends this
                    // one early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (Podcast28562.this.cacheService.contains(url)) {
                                CacheItem cacheItem = Podcast28562.this.cacheService.getItem(url);
                                // A downloaded entry is marked not downloaded when its file cannot
                                // be confirmed, either because downloads cannot be verified now or
                                // because no file exists at the cache path.
                                if (cacheItem.downloaded && !(storageReadable && Podcast28562.this.cachedFileExists(url))) {
                                    Podcast28562.this.cacheService.putBoolean(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is allowed,
                                // but only for remote items that are not live streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        Podcast28562.this.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on an entry that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    Podcast28562.this.cacheService.putType(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is marked STREAMING or PLAYING while the
                            // service plays it, depending on isStreaming, or PAUSED while paused.
                            // A stopped service leaves the mark as it is.
                            if (isServicePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        Podcast28562.this.cacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        Podcast28562.this.cacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    Podcast28562.this.cacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only stale downloaded flags are cleared; playback marks
                    // are left alone.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (Podcast28562.this.cacheService.contains(url) && Podcast28562.this.cacheService.getItem(url).downloaded
                                    && !(storageReadable && Podcast28562.this.cachedFileExists(url))) {
                                Podcast28562.this.cacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = Podcast28562.this.cacheService;
                }
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass changed an entry and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast28562.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast28562.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in startProgressWhenReady, which onCreateOptionsMenu honors.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * A missing item is not collapsed, but the pending request is cleared either way, so a later
     * menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Applies the mode to the service and the local playlist and persists its name under
     * REPEAT_MODE with a synchronous commit. A toast appears only for a non-empty message: the
     * menu passes null to stay silent, while the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app709825.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Returns SEQUENTIAL. onCreate, expandPlaylist and both playlist broadcasts take their shuffle
     * mode from here.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first completely visible row in the activity's own preferences, with -1 (no such
     * row, as in an empty list) stored as 0. The playlist's playback state name and current index
     * are stored with it.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only for a bound service whose playlist is equivalent to this screen's; the receivers
     * and controls use it to decide whether to act on the service.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The first call creates the adapter, passing this activity for its context and listener
     * parameters. Later calls swap in the current playlist, and the cache store when one is bound.
     * The list then scrolls to the row saved by saveListPosition, or 0 when none was saved.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PodcastListAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast28562));
            } else {
                PodcastListAdapter podcastListAdapter = (PodcastListAdapter) this.recyclerView.getAdapter();
                if (podcastListAdapter != null) {
                    podcastListAdapter.setPlaylist(this.playlist);
                    if (this.cacheService != null) {
                        podcastListAdapter.setCacheStore(this.cacheService);
                    }
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int savedPosition = preferences.getInt(LIST_INDEX, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedPosition);
                }
            }
            // A pending start plays track 0 only when the service is stopped, or paused on another
            // playlist; otherwise the request is just dropped.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Marks index as current, then asks the service to play it. The item comes from the adapter,
     * so nothing plays before refreshList has created the adapter or without a bound service. A
     * saved resume position of 0 or more from the cache is sent as SEEK_TO, and a bind follows
     * when the service is not yet connected.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PodcastListAdapter podcastListAdapter = (PodcastListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = podcastListAdapter != null ? (AudioItem) podcastListAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setUseCache(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", index);
            if (this.cacheService != null) {
                int resumePosition = this.cacheService.getInt(audioItem.uri);
                if (resumePosition >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", resumePosition);
                }
            }
            startService(intent);
            // Forgetting the title view makes showStatusText look it up again.
            this.trackTitleView = null;
            if (!this.serviceConnected) {
                this.serviceBindPending = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Keeps the pending action and explains why write access to system settings is needed. The
     * positive button (-1) opens the system screen with request code 50, whose result
     * onActivityResult handles. The negative button (-2), any other button and cancelling drop the
     * pending action.
     */
    private void requestWriteSettings(int groupId, int itemId) {
        this.pendingGroupId = groupId;
        this.pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Podcast28562.this.pendingGroupId = -1;
                        Podcast28562.this.pendingItemId = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app709825"));
                        Podcast28562.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast28562.this.pendingGroupId = -1;
                        Podcast28562.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast28562.this.pendingGroupId = -1;
                Podcast28562.this.pendingItemId = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(onClickListener).b(onClickListener).a(onCancelListener).b().show();
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. The pending action
        // continues to the storage check only when access was granted and both pending ids are
        // set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingGroupId != -1 && this.pendingItemId != -1) {
                    saveWithPermission(this.pendingGroupId, this.pendingItemId);
                }
            } else {
                this.pendingGroupId = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int itemId = menuItem.getItemId();
        boolean handled;
        // Group ids match those added in onCreateEpisodeContextMenu. 1 to 3 set a ringtone, notification
        // or alarm sound, 4 shares, 6 shows track info, 11 downloads and plays, 12 downloads, 13
        // cancels a download, 14 streams, 15 plays, 16 pauses, 17 stops, 18 rewinds and 19
        // deletes. The item id is the playlist index.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm first need write access to system settings,
                // requested through requestWriteSettings, and then storage permission through
                // saveWithPermission.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                // Builds the item's share text, falling back to listening_to with the AnalyticsIds
                // name when the text is empty. A missing playlist or item shows an error toast
                // instead and starts nothing.
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String listeningText = buildListeningText(item);
                                String text = listeningText.length() == 0
                                        ? getString(R.string.listening_to, AnalyticsIds.getName(this, this.colorIndex)) : listeningText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, (int) R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, (int) R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // pendingItem must be set before showDialog(3): onPrepareDialog reads it to start
                // the fetch and removes the dialog when it is null.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // With the cache service bound, the download starts directly; otherwise an intent
                // starts the cache service with AUTOPLAY set. The third startDownload argument is
                // true here and false for group 12, matching the AUTOPLAY extra on the intent
                // path.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 without autoplay; only remote items that are not live streams
                // are downloaded.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Streaming and playing both go through playTrackAt.
                case 14:
                    playTrackAt(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the service's current track of this playlist; for any
                // other item nothing happens.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setUseCache(true);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setUseCache(true);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // For the service's current track, rewinding seeks the service to 0 and sets the
                // saved position to 0. For any other track only the saved position is reset, so
                // its next playTrackAt sends SEEK_TO 0. Rows redraw only when something was reset.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean rewound;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 2;
                            this.audioService.setUseCache(true);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.putInt(this.playlist.getUri(itemId), 0);
                            }
                            rewound = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.putInt(this.playlist.getUri(itemId), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes to the bound cache service directly, otherwise through a DELETE
                // intent. The DELETED broadcast then raises the toast.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            // An item id of -1 carries no playlist index, so the superclass handles it, as it does
            // unknown groups.
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * index is the playlist index and soundType the sound type (1 ringtone, 2 notification, 4 alarm, as in
     * soundTypeLabel). Shared storage must be mounted.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set. A device reporting phone type 0 cannot take a
                    // ringtone but can still take notification and alarm sounds.
                    // SetRingtoneService receives the item, the playlist folder and the type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
                        boolean noTelephony = telephonyManager != null && telephonyManager.getPhoneType() == 0;
                        if (noTelephony && soundType == 1) {
                            Toast.makeText(this, (int) R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, (int) R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, (int) R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The callers of setAsSound pass only 1, 2 or 4; any other value throws.
     */
    private String soundTypeLabel(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * The START intent with player type 2 binds, creating the service if needed. The two flags
     * prevent a second bind while one is pending or connected.
     */
    private void bindAudioService() {
        if (!this.serviceConnected && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The intent carries the resource array ids, the playlist file and the save-after-expanding
     * flag. Before it is sent, setCurrentPlaylist receives a playlist built from an expander that
     * sets only the id, the modes and the episode class. The result arrives as PLAYLIST_EXPANDED
     * or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28562_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast28562/podcast_playlist_709825_245803_28562";
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = "com.mivorio.dev245803.app709825.Podcast28562_Episode";
        Podcast28562_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28562_track_files);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28562_track_titles);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28562_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28562_track_types);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Negative indexes are ignored. The intent carries only the index, so the playlist is passed
     * through setCurrentPlaylist.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast28562_Episode.class);
            intent.addFlags(67108864);
            intent.putExtra("TRACK_INDEX", index);
            Podcast28562_PlaylistManager.setCurrentPlaylist(this.playlist);
            // The episode screen may be preceded by an interstitial ad. DeferredIntentLaunch launches
            // the intent afterwards.
            AdHelper.showInterstitial(this, new DeferredIntentLaunch(this, intent));
        }
    }

    /**
     * Builds the per-episode menu from cache and playback state. Group ids match
     * onContextItemSelected and the item id is the index. An invalid index gives an empty menu,
     * and without a bound cache service only the header and share are offered.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu contextMenu, int index) {
        boolean isCurrent = true;
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                // Remote, non-local, not yet cached items get download, cancel, stream, pause,
                // stop and rewind choices from their cache state and the service's live state.
                if (item != null && item.isRemote() && !item.isLocal() && !this.cacheService.isCached(item.uri)) {
                    if (offlineCacheEnabled) {
                        CacheItem.CacheState state;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play also requires that it is not
                        // streaming. Example: a STREAMING item gets download but not
                        // download-and-play.
                        boolean canDownload = this.cacheService != null
                                && (state = this.cacheService.getType(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.cacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, index, 0, (int) R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, index, 0, (int) R.string.audio_context_menu_download);
                        }
                    }
                    if (this.cacheService != null && this.cacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, index, 0, (int) R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.cacheService != null
                            && (streamState = this.cacheService.getType(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, index, 0, (int) R.string.audio_context_menu_stream);
                    }
                    // isCurrent means the service is playing this playlist and index is its current
                    // index.
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, index, 0, (int) R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current track while it is playing or paused, together
                    // with rewind when the service position is above 0. Other tracks get rewind
                    // when their saved cache position is above 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, index, 0, (int) R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, (int) R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getInt(item.uri) > 0) {
                        contextMenu.add(18, index, 0, (int) R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or cached items take play, pause and stop from the playlist's recorded
                    // playbackState rather than from the service. Play is offered unless the item
                    // is current and Playing, pause while Playing or Preparing, and stop unless
                    // Stopped.
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, index, 0, (int) R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, index, 0, (int) R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, index, 0, (int) R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, index, 0, (int) R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getInt(item.uri) > 0) {
                        contextMenu.add(18, index, 0, (int) R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items with a cached copy.
                    if (item != null && this.cacheService.isCached(item.uri)) {
                        contextMenu.add(19, index, 0, (int) R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, (int) R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The intent carries only the filename; the playlist travels through setCurrentPlaylist, set
     * just before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28562.PlaylistManager.action.SAVE", null, this, Podcast28562_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Podcast28562_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Play hands this playlist to the service and plays its current index. Prev and next go
     * through the service when it plays this playlist; otherwise they only move the local current
     * index and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * announcing each mode.
     */
    @Override
    public void onClick(View view) {
        int currentIndex;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    } else {
                        // Without a playlist, index 0 is sent.
                        currentIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, (int) R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, (int) R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The request code is the context group passed by saveWithPermission, and group 3 maps to
     * sound type 4. The action runs only when the first result is granted (0). The pending ids are
     * cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingGroupId = -1;
        this.pendingItemId = -1;
    }

    /**
     * groupId is the context group (1 to 3) and itemId the playlist index. Both are kept pending until the
     * storage-permission answer arrives.
     */
    private void saveWithPermission(int groupId, int itemId) {
        // With storage permission already granted, the sound is set immediately. Otherwise the
        // system request uses groupId as its request code, preceded by an explanation dialog when
        // the platform asks for a rationale. Declining or cancelling that dialog drops the pending
        // action.
        this.pendingGroupId = groupId;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                Podcast28562.this.pendingGroupId = -1;
                                Podcast28562.this.pendingItemId = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast28562.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast28562.this.pendingGroupId);
                                return;
                            default:
                                Podcast28562.this.pendingGroupId = -1;
                                Podcast28562.this.pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast28562.this.pendingGroupId = -1;
                        Podcast28562.this.pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, groupId);
            }
        } else {
            switch (groupId) {
                case 1:
                    setAsSound(itemId, 1);
                    break;
                case 2:
                    setAsSound(itemId, 2);
                    break;
                case 3:
                    setAsSound(itemId, 4);
                    break;
                default:
                    break;
            }
            this.pendingGroupId = -1;
            this.pendingItemId = -1;
        }
    }
}
