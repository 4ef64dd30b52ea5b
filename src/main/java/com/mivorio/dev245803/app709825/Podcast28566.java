/*
 * Runs a podcast episode list screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through a PodcastListAdapter, and controls playback and downloads through two bound services,
 * AudioService and AudioCacheService. onStart binds both services and registers four broadcast
 * receivers. onStop saves an expandable playlist, cancels the cache sync, then unbinds and
 * unregisters everything, so the service and receiver fields can only be relied on between those
 * two calls. Podcast28566_PlaylistManager does the loading, expansion and saving of the playlist.
 * It reports back by broadcast and passes the resulting list through its static current playlist.
 * Context menu entries, options items and button clicks become service intents, and the
 * set-as-sound actions pass through a write-settings check and a storage permission request first.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev245803.app709825.CacheItem.CacheState;
import com.mivorio.dev245803.app709825.Playlist.AdvanceType;
import com.mivorio.dev245803.app709825.Playlist.RepeatMode;
import com.mivorio.dev245803.app709825.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements the adapter's two callbacks so list rows hand their context menus
 * (onCreateEpisodeContextMenu) and taps (onEpisodeClick) back to this activity. It also implements
 * View.OnClickListener for the transport and indicator buttons, which onClick dispatches by view
 * id.
 */
public class Podcast28566 extends MivorioActivity implements View.OnClickListener,
		PodcastListAdapter.EpisodeMenuListener, PodcastListAdapter.EpisodeClickListener {

    /**
     * Gates the Download and Download-and-play context menu entries. While it is false, an
     * uncached remote item can offer only cancel, stream, pause, stop and rewind.
     */
    private static boolean downloadEnabled = false;
    /**
     * Shared by every instance. isParentReachable delegates to it with the fixed key "material".
     */
    private static ParentChecker navHelper = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState saves it and onCreate
     * restores it. showTrackInfo resets it to 0, and onPrepareDialog reapplies it through a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The info dialog shows this text and the next five strings. setTrackInfo fills them and the
     * saved bundle carries them across recreation. When a value is null or empty, onPrepareDialog
     * hides the matching heading, line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before TRACK_INFO_WAITING_DIALOG is shown,
     * because onPrepareDialog reads it there to start the fetch. showTrackInfo, a cancel of the
     * waiting dialog, or an asset open failure clears it. It is saved as a Parcelable, so a
     * recreated activity shows the waiting dialog again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that onDestroy and the waiting dialog's cancel listener
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the text passed to the stream info task's onError. isNewHtml compares a stream URI
     * against it and skips the network fetch on a match. It is volatile, so a write made on any
     * thread is seen by reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be up. The dialog's button or a cancel clears it. After
     * recreation, a true value makes onCreate load the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not set yet. onCreate fills it from AnalyticsIds.getId, and both share paths pass
     * it to AnalyticsIds.getName when they have no other text.
     */
    int themeColor = -1;
    /**
     * Content view inflated when TRACK_INFO_DIALOG is created. onPrepareDialog fills its fields
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The refresh action found in onCreateOptionsMenu, or null when the menu has none.
     * startRefreshAnimation and stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists. onCreateOptionsMenu then starts
     * the animation as soon as it finds refreshMenuItem. The flag is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The last message written to the track title view. It is saved in the bundle and reapplied
     * through setStatusText in onCreate.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 in this field and in pendingItemId means no set-as-sound action is waiting. Both fields
     * are set together before any prompt and reset together when the prompt is declined, cancelled
     * or answered. That lets callbacks that arrive after a trip to another activity know which
     * item and which action to apply.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    /**
     * Read from PodcastPreferences again in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * The list the adapter shows. The service's own instance can replace it when both describe the
     * same list, and so can a list loaded or expanded by the manager. Comparisons with the
     * service's list therefore go through isSameAs, not reference equality.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheStore cacheItems;
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeCurrentText. The blink timer also switches its visibility.
     */
    private TextView timeCurrentView;
    /**
     * Set to null in onStop. The progress updater and the POSITION_CHANGED handler both do nothing
     * while it is null.
     */
    private SeekBar seekBar;
    /**
     * One Toast reused by setRepeatMode, so rapid taps on the repeat indicator replace its text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    private int trackPosition = ~(1<<29);
    private int trackDuration = ~(1<<29);
    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection.
     * bindAudioService binds only when both are false. onStop unbinds when either is set, so a
     * connection still pending at stop is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same pair of flags as for the audio service, used for cacheConnection in onStart and onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * These three flags gate the ringtone, notification and alarm context actions in
     * onContextItemSelected. While a flag is false, selecting that menu group does nothing.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Gates the Share entry in the episode context menu and its handling in onContextItemSelected.
     */
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareActionShown = false;
    /**
     * Result of Playlist.isExpandable on the track arrays. When true, the manager service loads,
     * expands and saves the list. When false, onCreate builds the list directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu. It is set only when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * A request to start track 0 once both the playlist and the audio service exist.
     * onServiceConnected and refreshAdapter both check it, and whichever acts on it clears it.
     */
    private boolean pendingAutoPlay;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The current cache reconciliation task. startCacheSync replaces it and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Phase of the current-time blink. Each tick flips it, so the label alternates between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, which happens on the main thread. Runnables that
     * task callbacks post here therefore run their dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // The view is set from the old phase before the flip. With blinkVisible false, the
                // label becomes invisible and the flag turns true, so the next tick shows it
                // again.
                if (blinkVisible) timeCurrentView.setVisibility(View.VISIBLE);
                else timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms while the service is playing. Once playback stops, the chain ends after one last update.
     * It does nothing while either the service or the seek bar is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int seekPosition;
            if (audioService == null) return;
            if (seekBar != null) {
                seekPosition = audioService.getPosition();
                // -1 from getPosition means there is no position. The bar still receives -1, but
                // the label shows 0:00 instead of a formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeCurrentText(TimeFormatter.formatMillis(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeCurrentText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
            }
        }
    };
    private int lastRotation = -1;

    /**
     * Runs when the bind completes. It reconciles this screen's playlist with whatever the service
     * already holds, then handles a pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef. Everything below checks the
            // result for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {

                // Get any existing playlist from the service
                Playlist oldList = audioService.getPlaylist();

                // A missing or empty service playlist means nothing from another list is loaded,
                // so this screen's list is handed to the service.
                if ((oldList == null) || (oldList.size() == 0)) {
                    // If the service doesn't have a playlist, set the adapter's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    // If the service has a playlist, and it is the same playlist the adapter has, set the adapter's playlist
                    // to the one the service has. There might be differences at which track is selected and such.
                    if (playlist.isSameAs(oldList)) {
                        // Adopting the service's instance keeps the current index and playback
                        // state in step with what is actually playing. The adapter is switched to
                        // the same instance so the rows reflect it.
                        playlist = oldList;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(oldList);
                    }
                }

                // Get the state of the cache if there is a cache service running
                startCacheSync();
                // An auto-play requested before the service connected starts from the first track
                // now, and the flag is cleared so refreshAdapter does not start it a second time.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Make sure options menu is refreshed
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Connects the cache service, which records download state and resume positions per URI.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Points the service at this screen's own cache file. A later LOADED broadcast
            // carrying this same file name triggers a resync.
            audioCacheService.selectCache("Podcast28566_cache.dat");

            // Update the audio service
            if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            // Update the adapter
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            // The adapter now reads each row's download state from the bound service.
            if (adapter != null) adapter.setCacheStore(audioCacheService);

            // Get the state of the cache
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The adapter is given a null store so that rows stop reading from a service that is
            // gone.
            cacheItems = null;

            // Update the adapter
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheStore(null);
        }
    };

    /**
     * Builds share text for one item. With a title, the text is the title, then an optional part
     * in parentheses, then a space and the URI. The part in parentheses joins artist, album and a
     * formatted date with commas and skips missing values. For example, title T, artist A, no
     * album and a date D give "T (A, D') uri", where D' is D with an abbreviated month. Without a
     * title but with a URI, only the URI is used. The result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        // A title of length 0 counts as no title, so such an item takes the URI-only branch below.
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.date;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            description = title;
            if (hasArtist || hasAlbum || hasYear) {
                description = title + " (";
                if (hasArtist) {
                    description += artist;
                    if (hasAlbum) description += ", " + album;
                    if (hasYear) {
                        // The date string is parsed, then formatted as day and short month in the
                        // device's locale. The same formatting is repeated in each of the three
                        // branches.
                        Date date = DateParser.parse(year);
                        description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (hasAlbum) {
                    description += album;
                    if (hasYear) {
                        Date date = DateParser.parse(year);
                        description += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (hasYear) {
                    Date date = DateParser.parse(year);
                    description += DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                }
                description += ")";
            }

            // Separates the text in front from the URI appended next.
            if (description.length() > 0) {
                description += " ";
            }

            description += item.uri;
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            // With no usable title, only the URI is used. With neither a title nor a URI,
            // description stays empty before it is wrapped.
            description = item.uri;
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Second gate of the set-as-sound flow, reached once write-settings access is confirmed. The
     * action is stored first, because onRequestPermissionsResult gets only the permission type, as
     * its request code, and must find the item index in pendingItemId. When storage access is
     * already granted, the action runs at once. Otherwise the rationale dialog or the system
     * prompt takes over, and the action resumes in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(final int permissionType, final int itemId) {

        // Store the current action
        pendingPermissionType = permissionType;
        pendingItemId = itemId;

        int permission = ContextCompat.checkSelfPermission(Podcast28566.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks for confirmation first. Only the positive button requests
            // the permission. Any other button, or a cancel, drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast28566.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast28566.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Podcast28566.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionType);
            }
        } else {
            // Maps permission types to sound types. SET_ALARM (3) becomes ALARM (4), while the
            // other two keep the same value, so the two sets of constants must not be swapped.
            switch (permissionType) {
                case SET_RINGTONE: setMediaAsSound(itemId, RINGTONE); break;
                case SET_NOTIFICATION: setMediaAsSound(itemId, NOTIFICATION); break;
                case SET_ALARM: setMediaAsSound(itemId, ALARM); break;
                default: break;
            }
            // The action has run or was unknown, so the pending state is cleared.
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
     * the list afresh. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.action.LOAD", null,
                this, Podcast28566_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28566_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the context menu for one episode from its cache state and from whether it is the
     * current track of the list being played. Each entry's item id is the playlist index and its
     * group id is the action, and onContextItemSelected switches on that group id. Without a bound
     * cache service only Share can appear.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int itemId) {
        // Returns an empty menu for a missing playlist or an index outside it.
        if ((playlist == null) || (! playlist.isValidIndex(itemId))) return;

        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null) {
            // Remote, non-live items that are not in the cache yet take this branch. Local, live
            // or cached items go to the else branch, which offers play, pause, stop, rewind and
            // delete.
            if ((item != null) && item.isRemote() && !item.type.isLiveStream() && !audioCacheService.isCached(item.uri)) {
                if (downloadEnabled) {
                    CacheState downloadState = audioCacheService.getType(item.uri);
                    // Download is offered only when the entry is none of QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING. Download-and-play is also withheld while the entry is
                    // STREAMING.
                    boolean canDownload = (downloadState != CacheState.QUEUED) && (downloadState != CacheState.DOWNLOADING)
                            && (downloadState != CacheState.DOWNLOADED) && (downloadState != CacheState.PLAYING);
                    if (canDownload) {
                        if (audioCacheService.getType(item.uri) != CacheState.STREAMING) {
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, itemId, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_DOWNLOAD, itemId, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered only while the entry is DOWNLOADING.
                boolean canCancelDownload = audioCacheService.getType(item.uri) == CacheState.DOWNLOADING;
                if (canCancelDownload) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, itemId, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheState streamState = audioCacheService.getType(item.uri);
                // Stream is offered unless the entry is STREAMING, DOWNLOADING, DOWNLOADED or
                // PLAYING, so a QUEUED entry can still be streamed.
                boolean canPlayStream = (streamState != CacheState.STREAMING) && (streamState != CacheState.DOWNLOADING)
                        && (streamState != CacheState.DOWNLOADED) && (streamState != CacheState.PLAYING);
                if (canPlayStream) {
                    menu.add(MENU_GROUP_PLAY_STREAM, itemId, 0, R.string.audio_context_menu_stream);
                }

                // isPlayingThisPlaylist being true guarantees audioService is non-null, which the
                // next calls rely on.
                boolean canPauseOrStop = isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId);
                if (canPauseOrStop && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE, itemId, 0, R.string.audio_context_menu_pause);
                }
                if (canPauseOrStop && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_STOP, itemId, 0, R.string.audio_context_menu_stop);
                    // Rewind is offered for the current track only once it has moved past position
                    // 0.
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(MENU_GROUP_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getInt(item.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean canPlay = isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId);
                // This branch reads the playlist's own playbackState instead of asking the
                // service.
                AudioService.PlaybackState playerState = playlist.playbackState;
                // Play is hidden only when this exact item is current in the list being played and
                // that list's state is Playing.
                if (!canPlay || (playerState != AudioService.PlaybackState.Playing)) {
                    menu.add(MENU_GROUP_PLAY, itemId, 0, R.string.audio_context_menu_play);
                }
                if (canPlay) {
                    // Pause is also offered while the player is still Preparing.
                    if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing)) {
                        menu.add(MENU_GROUP_PAUSE, itemId, 0, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_STOP, itemId, 0, R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(MENU_GROUP_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getInt(item.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND, itemId, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for items whose file is already in the cache.
                if ((item != null) && audioCacheService.isCached(item.uri)) {
                    menu.add(MENU_GROUP_DELETE, itemId, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added whatever the cache state, and even when no cache service is bound.
        if (shareEnabled) {
            // Share
            menu.add(MENU_GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Inflates the menu and trims it: share is removed unless shareActionShown, and refresh is
     * removed unless needRefreshAction. Finding the refresh item here is what lets a refresh
     * requested earlier, through startProgressWhenReady, start its animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionShown) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // refreshMenuItem is refreshed on each rebuild. The old item belongs to the previous menu,
        // and null tells the animation helpers there is nothing to animate.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any metadata task, drops the pending item and releases the service reference.
     * Unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and the playback state in the activity's preferences
        // each time the screen leaves the foreground.
        saveListState();
        retainingInstance = false;

    }

    /**
     * When the activity comes back from being stopped, an expandable playlist resumes from the
     * manager's last finished state. After a finished expansion it is expanded again. After a save
     * it is reloaded if that save is under one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast28566_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(24 * 60 * 60 * 1000);
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change, until the next
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to rebuild the track info flow, the status text and the refresh state.
     * onCreate reads the same keys back, so a renamed key must be changed in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fetch still in progress is saved so the recreated activity can show the waiting dialog
        // again.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save information about why we couldn't get the track info
        bundle.putString("LastBad7Html", lastBadHtml);

        // Save information about the Track Info dialog
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the dialog is showing and its view exists.
        // Otherwise the last stored value is left out of the bundle.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Save information about whether we need to refresh
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers. Each step is guarded by a flag or a
     * null check, and onStop resets those guards, so each start registers every receiver at most
     * once. onStop undoes every step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reread on each start, so a change made in the preferences screen applies when the user
        // returns.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, this, AudioCacheService.class);
            // BIND_AUTO_CREATE creates the cache service if it is not running. cacheConnection
            // then selects this screen's cache file.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Service broadcasts are acted on only while the service plays this list;
        // AudioServiceReceiver performs that check.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app709825.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. The playlist is saved first, unless the manager is already saving or
     * expanding. Then the cache sync is cancelled before the services go away, because its
     * background loop keeps calling audioCacheService.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Avoids starting a save on top of a manager operation that is already running.
            if (!Podcast28566_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter's cache store is cleared before the unbind, so rows stop reading from a
        // service that is about to go.
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null) adapter.setCacheStore(null);

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on demand. While seekBar is null, progress updates stop.
        trackTitleView = null;
        seekBar = null;
        // A refresh still running when the screen stops loses its animation.
        // startProgressWhenReady is reset as well.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no swatch color, and the previous toolbarColor is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared ParentChecker, using
        // the key "material".
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28566_activity_title);
    }

    /**
     * Sets up the list, restores saved state, then takes one of three paths for the playlist. It
     * waits for a manager load or expansion that is already running, asks the manager to load the
     * saved file, or builds the list from resources at once. Only the last path fills the adapter
     * here; the others fill it when the manager's broadcast arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28566_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so layout passes can skip
        // measuring it again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance. A value other than -1 is kept.
        if (themeColor == -1) themeColor = AnalyticsIds.getId(this);

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress at recreation also counts as restoring track info, even
            // if the dialog itself was not showing.
            if (pendingTrackItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last status or error message again in the recreated view.
            if (statusText != null) setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play always starts cleared for a new activity.
        pendingAutoPlay = false;

        // A manager task that is already running will broadcast its result, so no new request is
        // sent. The flags are recomputed only when no saved state supplied them.
        if (Podcast28566_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast28566_track_types, R.array.Podcast28566_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh animation. A plain load does not.
            if (Podcast28566_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28566_track_types, R.array.Podcast28566_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The playlist can be expanded, so load the saved playlist; a restored track info request loads it regardless of age
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // We can't expand, so just get the playlist based on the arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Uses the same id, modes and class name as expandPlaylist, so lists built on both
                // paths are set up alike.
                builder.id = "Podcast28566/podcast_playlist_709825_245803_28566";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Podcast28566_track_files, R.array.Podcast28566_track_titles, R.array.Podcast28566_track_descriptions,
                        R.array.Podcast28566_track_types);
                // Repeat always starts OFF here. Shuffle comes from getShuffleMode, which, with no
                // playlist yet, uses the service's mode if the service is connected and SEQUENTIAL
                // otherwise.
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.className = "com.mivorio.dev245803.app709825.Podcast28566_Episode";
                playlist = expander.build();
                // This path does not depend on a broadcast, so the adapter is filled right away.
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the rotation at creation, or leaves -1 when no display is available.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed track info dialogs. Each is created once and reused until
     * removeDialog discards it, and onPrepareDialog sets its contents on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a().a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the dialog, by its button here or by the cancel listener
                                // below, clears showingTrackInfo, so a later recreation does not
                                // reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
            } break;
            case TRACK_INFO_WAITING_DIALOG: {
                ProgressDialog pdialog = new ProgressDialog(Podcast28566.this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch, drops the pending item and discards the
                // dialog, so the next request creates a fresh one.
                pdialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(TRACK_INFO_WAITING_DIALOG);
                                }
                            }
                        });
            } break;
            default:
                // Other dialog ids are built by the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each field and hides its heading, divider and text when the value
     * is empty. For the waiting dialog, it starts the fetch, so each
     * showDialog(TRACK_INFO_WAITING_DIALOG) starts one task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // If the flag has been cleared or the view is missing, the dialog shows its old
            // contents.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        view.setText(trackInfoTitle);
                    } else view.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling at once would be limited to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_WAITING_DIALOG) {
            // Copied to a final local so the listener callbacks keep the item after
            // pendingTrackItem is cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live items are fetched with StreamInfoTask unless isNewHtml(item.uri) is false. A
                // bad response is kept in lastBadHtml, and the dialog opens without station data.
                if (item.type.isLiveStream()) {
                    // A URI that matches the last failed value skips the network fetch and opens
                    // the dialog without station data at once.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.ExpandListener listener = new StreamInfoTask.ExpandListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                lastBadHtml = html;
                                // A failed fetch still opens the info dialog, with empty station
                                // data.
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    MetadataListener listener;
                    listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackInfo trackInfo) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };

                    // Assets are opened as a file descriptor, with the playlist folder in front
                    // when one is set: uri ep1.mp3 with folder audio opens audio/ep1.mp3. An empty
                    // folder string is treated like no folder.
                    if (item.isAsset()) {
                        ShoutcastTask loader = new ShoutcastTask(listener);
                        trackInfoTask = loader;
                        try {
                            String asset = item.uri;
                            String dir = playlist.folder;
                            if ((dir != null) && (! "".equals(dir))) asset = dir + '/' + asset;
                            loader.execute(new AssetFileDescriptor[] { getAssets().openFd(asset) });
                        } catch (IOException e) {
                            // The asset could not be opened
                            e.printStackTrace();
                            // The dialog is still shown. The call is posted to the handler because
                            // this code runs inside onPrepareDialog of the waiting dialog that
                            // showTrackInfo removes.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets have their metadata fetched from
                        // the URI.
                        DownloadInfoTask task = new DownloadInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_WAITING_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * The menu item id is the playlist index set in onCreateEpisodeContextMenu, and the group id
     * selects the action. An id of -1 goes straight to the superclass. Groups not listed here are
     * passed to the superclass too.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            boolean handled = true;
            Intent intent;
            AudioItem track;

            switch (item.getGroupId()) {
                case MENU_GROUP_SET_AS_RINGTONE:
                    if (ringtoneOptionEnabled) {
                        // Write-settings access is checked first. Storage permission follows,
                        // either now or after the settings screen returns to onActivityResult with
                        // the pending action still stored.
                        if (canWriteSettings()) ensureStoragePermission(SET_RINGTONE, id);
                        else requestSettingsPermission(SET_RINGTONE, id);
                    }
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) ensureStoragePermission(SET_NOTIFICATION, id);
                        else requestSettingsPermission(SET_NOTIFICATION, id);
                    }
                    break;
                case MENU_GROUP_SET_AS_ALARM:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) ensureStoragePermission(SET_ALARM, id);
                        else requestSettingsPermission(SET_ALARM, id);
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                String description = describeTrack(item2);
                                // An empty description falls back to the name AnalyticsIds.getName
                                // gives for themeColor.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AnalyticsIds.getName(this, themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else
                                Toast.makeText(Podcast28566.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(Podcast28566.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        // No share sheet is started when the playlist or the item is missing; only
                        // the error toast shows.
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        track = playlist.getItem(id);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackItem = track;
                            // Showing the waiting dialog is what starts the fetch, in
                            // onPrepareDialog.
                            showDialog(TRACK_INFO_WAITING_DIALOG);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_STREAM:
                    playTrack(id);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(id);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        track = playlist.getItem(id);
                        if ((track != null) && track.isRemote() && !track.type.isLiveStream()) {
                            // With the cache service bound, the call goes to it directly.
                            // Otherwise an intent starts the service with the URI and AUTOPLAY
                            // false.
                            if (audioCacheService != null) audioCacheService.startDownload(track.uri, false, false);
                            else {
                                intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        track = playlist.getItem(id);
                        if ((track != null) && track.isRemote() && !track.type.isLiveStream()) {
                            // The last argument, and AUTOPLAY true on the intent path, make the
                            // DOWNLOADED or ALREADY_IN_CACHE broadcast start this index in
                            // AudioCacheServiceReceiver.
                            if (audioCacheService != null) audioCacheService.startDownload(track.uri, false, true);
                            else {
                                intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service. There is no intent path for it.
                    if ((playlist != null) && (audioCacheService != null)) {
                        track = playlist.getItem(id);
                        if (track != null) audioCacheService.cancelDownload(track.uri);
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        track = playlist.getItem(id);
                        if (track != null) {
                            // Like download, delete falls back to an intent that starts the cache
                            // service when it is not bound.
                            if (audioCacheService != null) audioCacheService.deleteCachedFile(track.uri);
                            else {
                                intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop reach only the current track of the list being played. For
                    // any other index the selection does nothing.
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_REWIND:
                    // Rewind stores 0 as the resume position. If the track is current in the list
                    // being played, the player also seeks to 0. The rows are redrawn only when
                    // something changed, so their progress display is refreshed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                            changed = true;
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(id), 0);
                            }
                        } else if (audioCacheService != null) {
                            changed = true;
                            audioCacheService.putInt(playlist.getUri(id), 0);
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

            return handled;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Returns true for handled items, and otherwise whatever the superclass returns. The two
     * shuffle items leave handled false and are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // Saves the scroll position and starts a fresh expansion. The later PLAYLIST_EXPANDED
            // broadcast, or an ERROR with ERROR_EXPANDING, stops the animation.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            }
                break;
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // The repeat items need a playlist; with none they are passed to the
                    // superclass.
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                if ((playlist != null) && (audioService != null)) {
                    // Opens the episode screen for the current track only when the service is
                    // playing this list. The playlist reaches that screen through the manager's
                    // static field, not through the intent.
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isPlayingThisPlaylist && (index != -1)) {
                        Intent intent = new Intent(this, Podcast28566_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast28566_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share: {
                // Share
                String description = "";
                // Prefers the service's now-playing text plus the current URI while the service is
                // active. Otherwise it describes the playlist's current item. If both give
                // nothing, it uses the name from AnalyticsIds.getName.
                if ((audioService != null) && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as nothing playing.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (description.length() > 0) description += " ";
                        description += track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem track = playlist.getCurrentItem();
                    description = describeTrack(track);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AnalyticsIds.getName(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
            }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is marked handled even when no service is connected.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows Go to current track only when the service is playing this list and the list has a
		// current index. Without a playlist or a service it is hidden.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				item.setVisible(isPlayingThisPlaylist && (index != -1));
			} else {
				item.setVisible(false);
			}
		}
        return (super.onPrepareOptionsMenu(menu));
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Resumes a set-as-sound action after the write-settings screen returns. The result code
        // is ignored; only the current answer of canWriteSettings counts.
        if (requestCode == REQUESTED_WRITE_SETTINGS_FOR_ACTION) {

            // requestSettingsPermission() calls startActivityForResult() with this request code
            if (canWriteSettings()) {

                // Now that we can write settings, make sure we can write to external storage.
                if ((pendingPermissionType != -1) && (pendingItemId != -1)) {
                    ensureStoragePermission(pendingPermissionType, pendingItemId);
                }

            } else {

                // We don't have permission, so clear the pending action so we don't try to write settings without permission
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the pending permission type. The stored action runs only when the
     * permission is granted. Afterwards the pending state is reset in every case, including
     * request codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsSound(pendingItemId, RINGTONE);
                }
                break;
            case SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsSound(pendingItemId, NOTIFICATION);
                }
                break;
            case SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setMediaAsSound(pendingItemId, ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * Transport and indicator buttons. Prev and next go to the service only when it plays this
     * list. Otherwise they just move the list's current index and redraw the rows, so the choice
     * applies at the next play.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play always hands this screen's list to the service, replacing whatever
                        // it held, and starts at the list's current index.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        // A missing playlist sends index 0.
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else Toast.makeText(Podcast28566.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceType.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else Toast.makeText(Podcast28566.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.indicator_shuffle: {
                    ShuffleMode shuffleMode = getShuffleMode();
                    String toastMsg;
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        shuffleMode = ShuffleMode.SHUFFLE;
                        toastMsg = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = ShuffleMode.SEQUENTIAL;
                        toastMsg = getString(R.string.audio_shuffle_is_off);
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null
                    // mode counts as OFF, so the first tap turns on single-track repeat.
                    RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Starts a manager expansion from the track resource arrays. A list built with the same id and
     * modes as onCreate's is set as the manager's current playlist before the service starts. With
     * SAVE_AFTER_EXPANDING true, the result goes to the same JSON file that loadPlaylist reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast28566_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast28566/podcast_playlist_709825_245803_28566";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = "com.mivorio.dev245803.app709825.Podcast28566_Episode";
        Podcast28566_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28566_track_files);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28566_track_titles);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28566_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28566_track_types);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28566_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until the EXPANDED or ERROR broadcast stops it. If the menu is not
        // built yet, the request waits in startProgressWhenReady.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the new playlist and cache
     * store. It then restores the saved scroll index, 0 when none is stored, and carries out any
     * pending auto-play. Auto-play starts track 0 when the service is stopped, or when it is
     * paused on another list.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {

            // Create the adapter for the list
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast28566));
            } else {

                // The adapter already exists, so just update it
                PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // A null cache service does not clear the adapter's existing store here.
                    if (audioCacheService != null) adapter.setCacheStore(audioCacheService);
                }
            }

            // Restore the scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // Auto-Play if we have started before data was loaded, or if we already have data at the end of a playlist
            if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Takes the mode from the playlist, else from the service, else SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible and the layout manager
     * returns -1. With a playlist it also stores the playback state name and the current index.
     * commit writes synchronously, so the values are stored before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
     * separate preferences file. It then shows the optional message in the shared toast. A null or
     * empty message shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709825.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toastMessage != null) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * True when audioService and playlist are both set and the service's list matches this
     * screen's. Callers rely on a true result to use both fields without further null checks.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Looks the view up once and keeps it. If the layout has no such view, the text is dropped.
     */
    private void setTimeCurrentText(String text) {

        // Make sure we have the view's value
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Handles the manager's results. On LOADED or EXPANDED, the manager's current playlist
     * replaces this one, with repeat reset to OFF and the previous shuffle mode kept. If the
     * service held no list, or a list matching the old one, it receives the new instance. Only a
     * loaded list is saved back, and only an expansion stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is computed before playlist is replaced, so it compares the service's
                // list with the old instance.
                boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so it returns the old list's shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast28566_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is expanded afresh from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast28566_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshAdapter();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's list. A state change redraws
     * the rows, a position change moves the seek bar and label, and an error message goes to the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText(TimeFormatter.formatMillis(seekPosition));
                    }
                } else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                    if (message != null) setStatusText(message);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. Status changes redraw the rows. A finished or already present
     * download starts playback when AUTOPLAY was set. Deletion of a file from this list shows a
     * toast. Loading this screen's cache file triggers a resync, and errors show their message in
     * a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Only URIs found in this playlist are acted on, and the index found is the
                    // track index sent to the player.
                    int index = (playlist != null) ? playlist.indexOfUri(fromUri) : -1;
                    if (index != -1) {
                        boolean play = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                        if (play){
                            // Hand the playlist to the audio service
                            if (audioService != null) {
                                // The list goes to the service before playback starts, so
                                // TRACK_INDEX refers to this list. Without a connected service the
                                // play intent still starts AudioService with the index.
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }

                            // Start playing the downloaded track
                            Intent playIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null,
                                    Podcast28566.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                            startService(playIntent);

                            // Now that we are ready to play, bind the audio service
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                // The toast appears only for files that belong to this playlist.
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast28566.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                // Only the load of this screen's cache file triggers a resync. Other screens'
                // caches are ignored.
                if ((cacheName != null) && cacheName.equals("Podcast28566_cache.dat")) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast28566.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Each call cancels the task in cacheSyncTask and replaces it with a new one, which onStop
     * cancels. This is called from both service connections and from the cache LOADED
     * broadcast.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) cacheSyncTask.execute();
    }

    /**
     * Reconciles cache entries with the playlist and the player off the main thread. It returns a
     * Boolean telling whether anything changed, and onPostExecute redraws the rows only then. It
     * uses the raw AsyncTask type, so the result travels as Object and is cast back.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The playlist and service are copied to locals once, so the loop works on one list
            // and one service even if the activity replaces its fields meanwhile.
            // audioCacheService is still read from the field on every call.
            final Playlist playlist = Podcast28566.this.playlist;
            final AudioService audioService = Podcast28566.this.audioService;
            boolean listChanged = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean removeUnused = NetworkPolicy.canVerifyDownloads();
                boolean autoDownload = NetworkPolicy.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(). The
                    // isThisPlaylist checks below then keep any item from counting as current.
                    AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked for each item, so onStop or a newer sync ends the
                    // loop early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);

                                // Clear cache entries whose files are missing or that should not be kept
                                if (cacheItem.downloaded && (!removeUnused || !hasCachedFile(fileName))) {
                                    audioCacheService.putBoolean(fileName, false);
                                    listChanged = true;
                                }

                                // In case there are any cache items that show as playing and aren't the current item,
                                // set them to stopped.
                                CacheState state = cacheItem.state;
                                // QUEUED entries start downloading only when
                                // NetworkPolicy.isAutoDownloadEnabled() allows it, and live items are
                                // never queued for download. If automatic downloads are off, a
                                // QUEUED entry keeps its state and falls through none of the
                                // branches.
                                if (autoDownload && (state == CacheState.QUEUED)) {

                                    // Start a queued download if automatic downloads are allowed
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // Only remote, non-live items start downloading, and
                                        // without the autoplay flag.
                                        audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {

                                    // Set to stopped if we are not playing this item
                                    if (!(isThisPlaylist && isCurrentItem)) {
                                        audioCacheService.putType(fileName, CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // If the current item of this playlist is playing or paused, set the cache state to match
                            if (isThisPlaylist && isCurrentItem) {
                                // isStreaming tells streaming from local playback. A stopped
                                // player leaves the entry as the code above set it.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putType(fileName, CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        audioCacheService.putType(fileName, CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putType(fileName, CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // Clear cache entries whose files are missing or that should not be kept
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);

                                // Without a service, only the downloaded flags are checked.
                                // Playing or queued states are left as they are.
                                if (cacheItem.downloaded && (!removeUnused || !hasCachedFile(fileName))) {
                                    audioCacheService.putBoolean(fileName, false);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return listChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object listChanged) {
            // onPostExecute does not run after a cancel, so the result here always comes from a
            // completed doInBackground. The isCancelled check is a second guard.
            boolean changed = ((Boolean)listChanged).booleanValue();
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds the audio service unless a connection exists or a bind is already pending.
     * audioConnection then takes over.
     */
    private void bindAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The cache service maps a URI to a local path string through getString, and the file's
     * existence decides the result. A null or empty URI, or no bound service, gives false.
     */
    private boolean hasCachedFile(String fromUri) {
        if ((audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
            File file = new File(audioCacheService.getString(fromUri));
            return file.exists();
        }
        return false;
    }

    /**
     * Stores the message for onSaveInstanceState and shows it in the track title view, which is
     * looked up when the field is null.
     */
    private void setStatusText(String message) {
        this.statusText = message;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(message);
    }

    /**
     * Marks the index as current, hands the list to the service, and starts playback with SEEK_TO
     * from the cache when that value is 0 or more, so a track resumes where it was left. The item
     * is taken from the adapter, so nothing plays while the adapter is missing. If no connection
     * exists yet, the same intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast28566.this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    int seekPosition = audioCacheService.getInt(item.uri);
                    if (seekPosition >= 0) {
                        playIntent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekPosition);
                    }
                }
                startService(playIntent);
                // Cleared so the next setStatusText looks the view up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public final void onEpisodeClick(int itemId) {
        // A negative index, such as a row with no position, opens nothing.
        if (itemId >= 0) {
            Intent intent = new Intent(this, Podcast28566_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", itemId);

            // The playlist reaches the episode screen through the manager's static field. The
            // intent carries only the index.
            Podcast28566_PlaylistManager.setCurrentPlaylist(playlist);

            // The episode activity is started through the ad helper
            AdHelper.showInterstitial(this, new DeferredIntentLaunch(this, intent));
        }
    }

    /**
     * Receives the set-ringtone service's result and error broadcasts between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev245803.app709825.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Last step of the set-as-sound flow. It needs mounted external storage, a valid index and an
     * item that is not a live stream. It then hands the item, the playlist folder and the sound
     * type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setMediaAsSound(final int itemId, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem trackItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A ringtone needs a device that can take calls. A missing
                        // TelephonyManager is treated as a phone, so only a confirmed
                        // PHONE_TYPE_NONE blocks it.
                        boolean isPhone = ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
                        if (isPhone || (type != RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only RINGTONE, NOTIFICATION and ALARM, whose values are 1, 2 and 4. Any other value
     * throws, so callers must pass the sound constants and not the SET_ constants, whose SET_ALARM
     * is 3.
     */
    private String getSoundTypeName(int soundType) {
        String result = "";

        switch (soundType) {
            case RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return result;
    }

    /**
     * Always returns "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * False for null, or when the string equals the last failed value. A stream whose fetch failed
     * is therefore not fetched again until lastBadHtml changes.
     */
    private boolean isNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }

    /**
     * Ends the fetch state at once. On the main thread it then replaces the waiting dialog with
     * the info dialog. It is called from task listeners and from onPrepareDialog, so the dialog
     * work is always posted rather than done inline.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Make sure this is not showing, in case it was showing before
                    removeDialog(TRACK_INFO_WAITING_DIALOG);

                    // Setup the track info strings
                    setTrackInfo(item, shoutcastInfo);

                    // A new dialog always opens at the top. A saved offset applies only when
                    // onPrepareDialog runs again after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Fills the dialog strings. With station data, the title gets the song title after two line
     * breaks. The station block then lists online or offline status, current and unique listeners,
     * peak, max and bitrate, one per line. Without data, or with the shared empty instance
     * (compared by reference), only the title and description come from the item. Artist, album
     * and year are always cleared.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String title;
            if (shoutcastInfo.getSongTitle().length() > 0) {
                title = item.title +
                        System.getProperty("line.separator") +
                        System.getProperty("line.separator") +
                        shoutcastInfo.getSongTitle();
            } else title = item.title;
            trackInfoTitle = title;
            // A serverStatus of 0 shows offline and any other value shows online.
            trackInfoShoutcast =
                    ((shoutcastInfo.serverStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    System.getProperty("line.separator") +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                    System.getProperty("line.separator") +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                    System.getProperty("line.separator") +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                    System.getProperty("line.separator") +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M). Earlier versions grant it at
     * install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else return true;
    }

    /**
     * Stores the pending action and asks for confirmation. The positive button opens the system
     * write-settings screen for this package with REQUESTED_WRITE_SETTINGS_FOR_ACTION, and the
     * result arrives in onActivityResult. The negative button, any other button or a cancel drops
     * the pending action.
     */
    private void requestSettingsPermission(final int type, final int itemId) {

        // Store the current pending action
        pendingPermissionType = type;
        pendingItemId = itemId;

        // Request the permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app709825"));
                                startActivityForResult(intent, REQUESTED_WRITE_SETTINGS_FOR_ACTION);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Prepares a newly loaded playlist and gives it to the service. If the service holds a
     * different instance than this screen's list and that list does not match the loaded one, the
     * service is left alone. If it matches, the service's current track is selected in the loaded
     * list. In both of those cases the playback state is copied over. Without a service, or
     * without a service list, nothing is synced.
     */
    private void updatePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.isSameInstance((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(loadedPlaylist)) return;

                    // Keep the service's current track selected in the loaded playlist
                    int index = oldPlaylist.getCurrentIndex();
                    // The service list's index is reused when its item is the one playing. For
                    // example, with index 3 and item 3 playing, 3 is kept. Otherwise the playing
                    // item is looked up in the loaded list, first by equality and then by URI. If
                    // nothing matches, -1 results and isValidIndex rejects it.
                    if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) index = loadedPlaylist.indexOfUri(item.uri);
                        } else index = -1;
                    }
                    if (loadedPlaylist.isValidIndex(index)) loadedPlaylist.setCurrentIndex(index);
                }
                // Copying the state keeps rows and menus showing Playing or Paused after the list
                // is swapped.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Builds and shows a message dialog with one click listener and one cancel listener. The click
     * listener receives the pressed button's code, and callers act on
     * DialogInterface.BUTTON_POSITIVE versus other codes.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.b(message);
        builder.a(clickListener);
        builder.b(clickListener);
        builder.a(cancelListener);
        AlertDialog dialog = builder.b();
        dialog.show();
    }

    /**
     * Hands the current playlist to the manager through its static field and asks it to write the
     * JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28566.PlaylistManager.action.SAVE", null,
                this, Podcast28566_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28566_playlist.json");
        Podcast28566_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Collapses the refresh action view if it exists and clears any waiting start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else startProgressWhenReady = true;
    }

    /**
     * Group ids of the context menu entries. onContextItemSelected switches on the group id alone,
     * so each value must stay distinct.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Managed dialog ids passed to showDialog and removeDialog. Any other id goes to the
     * superclass in onCreateDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_WAITING_DIALOG = 3;

    /**
     * Codes for the set-as-sound actions. They are also the permission request codes matched in
     * onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;

    /**
     * Sound types sent to SetRingtoneService as RINGTONE_TYPE. ALARM is 4, not 3, unlike
     * SET_ALARM.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 4;

    /**
     * Request code for the write-settings screen, checked in onActivityResult to resume the
     * pending set-as-sound action.
     */
    private static final int REQUESTED_WRITE_SETTINGS_FOR_ACTION = 50;

}
