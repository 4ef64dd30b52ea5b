/*
 * Lists the episodes of one podcast playlist in a RecyclerView and drives their playback,
 * downloads and track-info display through two bound services. The playlist is either built
 * straight from resource arrays or loaded and expanded by a playlist manager service that answers
 * with broadcasts. Each arriving playlist is reconciled with whatever playlist the audio service
 * already holds, then pushed to the list adapter. onStart binds the audio and cache services and
 * registers four broadcast receivers; onStop saves the playlist, cancels background work, unbinds
 * and unregisters, so the bindings and receivers exist between those two calls. Context-menu
 * actions, player buttons and options items become intents or direct calls to the services, while
 * a background sync task keeps the cache's per-track states in line with the files on disk and
 * with what the service is playing.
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
 * The activity passes itself to the list adapter in three roles, as view click listener, episode
 * click listener and episode menu listener, so the adapter's episode callbacks land in
 * onEpisodeClick and onCreateEpisodeContextMenu.
 */
public class Podcast28563 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.EpisodeMenuListener {
    /**
     * Static and false here; onCreateEpisodeContextMenu offers the download and download-and-play
     * entries only while it is true.
     */
    private static boolean downloadEnabled = false;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set when audioConnection connects and cleared in onDestroy; onServiceDisconnected and onStop
     * leave the reference in place, so callers guard against null rather than against a lost
     * binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBinding is set as soon as bindService is called and cacheBound when the connection
     * arrives; onStart skips binding while either is true and onStop unbinds when either is true,
     * which keeps a single cache binding at a time.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view; saved with the instance state, applied
     * after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the info dialog's content and all travel through the saved
     * instance state; onPrepareDialog hides the heading, divider and text of each section except
     * the title whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null while progress dialog 3 is waiting, cleared
     * when a result or failure arrives, and saved as a parcelable so a recreated activity knows a
     * fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelling dialog 3 and onDestroy cancel it with interruption
     * allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose page turned out not to be a status page; it is volatile
     * because the task's error callback writes it, and isNewBadHtml compares against it before a
     * new probe.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist; it decides whether onRestart
     * reloads or re-expands and whether onStop saves through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; while true, the first audio-service connection or the next
     * updateListView plays track 0 and clears it.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was requested before the refresh item existed;
     * onCreateOptionsMenu acts on it, and it survives recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
     * and it is saved as NeedRefreshAction.
     */
    private boolean refreshAction;
    /**
     * True while info dialog 2 is meant to be up; its button and cancel clear it, and
     * onPrepareDialog refuses to fill the view when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; replaced by loaded or expanded playlists, or by the
     * service's own instance when that has the same content, and published to the manager before
     * saving or opening an episode.
     */
    private Playlist playlist;
    private CacheStore cacheData;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not fetched yet; onCreate fills it from AnalyticsIds.getId and the share fallbacks
     * pass it to AnalyticsIds.getName.
     */
    int accentColor = -1;
    /**
     * Permission id (1, 2 or 3) and playlist position of a set-as-sound action that waits for a
     * permission; -1 in both means nothing is pending, and the dialog, settings and permission
     * callbacks reset them when the flow ends.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by setRepeatMode and reused, so a new repeat message replaces the text of the
     * visible toast instead of queueing another toast.
     */
    private Toast toast = null;
    private int windowFlags = -536870913;
    private int windowFlagsMask = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Gate the ringtone, notification and alarm actions in onContextItemSelected; all three are
     * false here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both the share context entry in onCreateEpisodeContextMenu and its action in
     * onContextItemSelected.
     */
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the constructing thread, so runnables posted to it run on that
     * thread's looper; showTrackInfo and the progress-dialog removals go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * On connect this decides which playlist wins: if the service already holds a non-empty
     * playlist with the same content, the activity adopts that instance; otherwise the service
     * receives the activity's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder or the cast throws ClassCastException; the
            // service object is taken from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            isLoggingEnabled();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // keep the local playlist in sync with the service's copy
                        playlist = servicePlaylist;
                        // As at the other places the service receives this playlist, playerType is
                        // set to 2, the same value play intents send as the PLAYER_TYPE extra.
                        audioService.playerType = 2;
                        // isCacheEnabled returns true, so this switches cache use on.
                        audioService.setUseCache(isCacheEnabled());
                        isCacheEnabled();
                        // With no adapter yet, only the local field and the service change;
                        // updateListView later builds the adapter from the adopted playlist.
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service has no playlist or an empty one, so the activity's
                    // playlist becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(isCacheEnabled());
                }
                isCacheEnabled();
                // Started after the playlist is settled so the sync compares cache records against
                // the service's current item.
                startCacheSync();
                // A start that waited for the service is carried out here and then cleared so
                // updateListView does not repeat it.
                if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            // Rebuilds the options menu; onPrepareOptionsMenu shows go-to-current-track only when
            // a service is connected and holds this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };
    /**
     * Connection for the cache service, which holds per-track download state and saved playback
     * positions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Loads this activity's cache file; the LOADED broadcast for the same file name later
            // restarts the sync and redraws the list in AudioCacheServiceReceiver.
            audioCacheService.loadCache("Podcast28563_cache.dat");
            isCacheEnabled();
            // Cache use is switched on here only when the audio service already holds this
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Rows read download and position state through the cache store handed to the
                // adapter.
                adapter.setCacheStore(audioCacheService);
            }
            // A sync started before the cache service was bound returns false without checking
            // anything, so the sync is restarted now that both sides may be present.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // After a disconnect the adapter loses its cache store so rows stop reading from the
            // lost service.
            cacheBound = false;
            cacheData = null;
            isCacheEnabled();
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };
    /**
     * Each tick flips the current-time text between visible and hidden; blinkVisible starts false,
     * so the first tick hides the text, the second shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time text to the service's position, then reposts itself after 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next update on the UI thread.
                        seekBar.postDelayed(Podcast28563.this.progressUpdater, 1000L);
                    }
                } else {
                    isLoggingEnabled();
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title, then a parenthesised list of whichever of artist,
     * album and formatted date exist, then a space and the URI, all inserted into the listening_to
     * string. Example: title "Ep 1", artist "Ann", no album or date and URI "ep1.mp3" give "Ep 1
     * (Ann) ep1.mp3". Without a title the label is the bare URI, and a null track or missing URI
     * gives an empty label.
     */
    private String formatTrackLabel(AudioItem track) {
        String label;
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String pubDate = track.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // Parentheses are added only when at least one detail exists; a title with no
                // details stays bare.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // The stored date string is parsed by DateParser and formatted with
                            // DateUtils.formatDateTime, using the same flags in all three
                            // branches.
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), 524304);
                        }
                    } else if (hasDate) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(pubDate).getTime(), 524304);
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a single space separates it from the
                // URI.
                label = (title.length() > 0 ? title + " " : title) + track.uri;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    label = track.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Runs a set-as-sound action once WRITE_EXTERNAL_STORAGE is held. The id and position are
     * parked in fields first because the answer can come back later through
     * onRequestPermissionsResult, with permissionId as the request code. When the permission is
     * already granted the action runs at once and the pending state is cleared.
     */
    private void requestStoragePermission(int permissionId, int position) {
        pendingPermissionRequest = permissionId;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a choice dialog explains the request
            // before asking; otherwise the system prompt is raised directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which holds the DialogInterface button constant: -1 is BUTTON_POSITIVE
                        // and asks for the permission, while -2 (BUTTON_NEGATIVE) and any other
                        // value drop the pending action.
                        switch (which) {
                            case -2: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                // pendingPermissionRequest was set to permissionId on entry, so
                                // the request code matches the cases in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast28563.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionId);
            }
        } else {
            // Permission ids map to sound types 1 to 1, 2 to 2 and 3 to 4; for example id 3 calls
            // setMediaAsSound with type 4, which getSoundTypeName names as the alarm sound. An
            // unknown id runs nothing but still clears the pending state.
            switch (permissionId) {
                case 1: {
                    setMediaAsSound(position, 1);
                    break;
                }
                case 2: {
                    setMediaAsSound(position, 2);
                    break;
                }
                case 3: {
                    setMediaAsSound(position, 4);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD intent to the playlist manager service with the playlist file name and maxAge
     * as the MAX_AGE_MILLISECS extra; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand the playlist
     * instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.action.LOAD", null, this, Podcast28563_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28563_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows fetched info for a track. The fetch state is cleared at once, so a later state save no
     * longer records a running fetch. The dialog work is posted to handler: progress dialog 3 is
     * removed before dialog 2 opens, and the fields are filled first because onPrepareDialog reads
     * them when dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast28563.this.removeDialog(3);
                    applyTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast28563.this.showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores the mode's name under
     * REPEAT_MODE in the private preferences file named after SoundBoardActivity with a
     * synchronous commit, and shows the text as a toast. The options-menu callers pass null text,
     * so they get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709825.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0 && text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields from a track and optional stream info. When info is non-null and is
     * not the object ShoutcastInfo.empty() returns (compared by reference), the stream's song
     * title follows the track title after a blank line and a five-line status block is built:
     * online or offline (offline when serverStatus is 0), current and unique listeners, peak,
     * maximum and bitrate. Otherwise the status block is empty, which hides that section; artist,
     * album and year are cleared in both cases.
     */
    private void applyTrackInfo(AudioItem track, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            trackInfoShoutcast = new StringBuilder()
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
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Shows a message with the given click and cancel listeners; the click listener tells buttons
     * apart through its which argument, as both callers do.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(message).a(listener).b(listener).a(cancelListener).b().show();
    }

    static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path the service gives for that URI; CacheSyncTask uses it to confirm downloads.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null URL that differs from the stream last recorded as having no status page,
     * so only that one stream is skipped; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    static String formatTime(int millis) {
        return TimeFormatter.formatMillis(millis);
    }

    /**
     * Explains, then opens the system screen for modifying system settings for this package with
     * request code 50. onActivityResult picks the result up and, if the right is now granted,
     * continues with the storage-permission step using the parked id and position. Declining or
     * cancelling clears the pending state.
     */
    private void requestSettingsPermission(int permissionId, int position) {
        pendingPermissionRequest = permissionId;
        pendingTrackIndex = position;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app709825"));
                        Podcast28563.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Merges the service's playback position into a freshly arrived playlist before giving it to
     * the service. The parameter shadows the field, and callers pass the new field value. If the
     * service holds a different object with the same content, its current index is reused when it
     * still points at the item being played; otherwise that item is looked up by identity, then by
     * URI. A playlist with different content returns early and leaves the service untouched.
     */
    private void loadFromService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index 3, but its item 3 is not the service's
                    // current item; that current item is then searched in the new playlist, and if
                    // it sits at index 5, index 5 becomes current.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = playlist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its own current index
                    // alone.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // Playback state is copied whenever the service has a playlist, including when
                // both references are the same object.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can store it, and finds the title view
     * lazily; playTrackAt and onStop reset the cached view so the next call looks it up again.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    static boolean showsNowPlayingText() {
        return false;
    }

    /**
     * Starts playback of a list position. The playlist index moves first, then the row's item is
     * read from the adapter; nothing further happens without that item or a connected service. The
     * service gets the playlist and a play intent carrying the index, plus the saved resume
     * position as SEEK_TO when it is 0 or more.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // Example: a saved position of 42000 for the item's URI is sent as SEEK_TO 42000;
                // a negative value sends no seek extra.
                int savedPosition = audioCacheService.getInt(item.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            trackTitleView = null;
            // When the service is not bound, the same play intent is used to bind it.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound, together with
     * the playlist folder and the sound type. A failed precondition shows a toast instead:
     * external storage not mounted, no playlist, an invalid position, or a live stream, which is
     * refused.
     */
    private void setMediaAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem soundItem;
                if (playlist.isValidIndex(position)) {
                    soundItem = playlist.getItem(position);
                } else {
                    soundItem = null;
                }
                if (soundItem != null) {
                    if (soundItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
                        // A device counts as having no phone only when TelephonyManager exists and
                        // reports PHONE_TYPE_NONE (0); such a device refuses a ringtone (type 1)
                        // but still accepts notification and alarm sounds.
                        boolean isPhoneEnabled = !(telephonyManager != null && telephonyManager.getPhoneType() == 0);
                        if (!isPhoneEnabled && soundType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_ITEM", soundItem);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Constant true, so each setUseCache(isCacheEnabled()) call switches cache use on.
     */
    static boolean isCacheEnabled() {
        return true;
    }

    /**
     * The repeat mode PlaylistManagerReceiver gives to each loaded or expanded playlist.
     */
    static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; any other value, including the permission id
     * 3, throws IllegalArgumentException, which is why permission ids are translated before calls.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resource arrays and to save
     * the result to the playlist file. A new playlist with the fixed id, manual expand mode, the
     * resolved shuffle mode and no repeat is published through setCurrentPlaylist before the
     * intent is sent, and PlaylistManagerReceiver reads getCurrentPlaylist again on
     * PLAYLIST_EXPANDED. The refresh spinner runs until that broadcast or an ERROR_EXPANDING
     * error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28563_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast28563/podcast_playlist_709825_245803_28563";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev245803.app709825.Podcast28563_Episode";
        Podcast28563_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28563_track_files);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28563_track_titles);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28563_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28563_track_types);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28563_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Pushes the current playlist into the list: the first call creates the adapter with this
     * activity in all three listener roles, later calls swap the playlist and, if bound, the cache
     * store into the existing adapter. The scroll position saved under listIndex is restored
     * afterwards.
     */
    private void updateListView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28563));
            } else {
                PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending auto start plays track 0 when the service is stopped, or when it is paused
            // on some other playlist; && binds tighter than ||, so a stopped service plays even if
            // it holds this playlist. The flag is cleared either way.
            if (autoStartPending && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * Gives the shuffle mode used when playlists are built, expanded or loaded and by the shuffle
     * indicator, starting from SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode requestedMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (requestedMode == null) {
            if (playlist != null) {
                requestedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                requestedMode = audioService.getShuffleMode();
            } else {
                requestedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return requestedMode;
    }

    /**
     * Stores the first completely visible row under listIndex, plus the playlist's playback state
     * name and current index, in this activity's private preferences. When no row is completely
     * visible the layout manager returns -1 and 0 is stored instead. onPause and the refresh
     * action call it; updateListView reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Finds the current-time view lazily and caches it; the progress updater and position
     * broadcasts both write through here.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * True when a service is connected and holds a playlist with the same content as the shown
     * one; prev and next use it to choose between service actions and moving the local index, and
     * AudioServiceReceiver ignores broadcasts while it is false.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On API 23 and later the set-as-sound actions need Settings.System.canWrite to be true;
     * earlier versions report true without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or defers that until
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // the menu item does not exist yet; start the progress once it is created
            progressPending = true;
        }
    }

    /**
     * Collapses the indicator if the item exists and drops any deferred start, so a later menu
     * rebuild does not restart it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Publishes the shown playlist through setCurrentPlaylist, then sends the SAVE intent naming
     * the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.action.SAVE", null, this, Podcast28563_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28563_playlist.json");
        Podcast28563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each call cancels the previous task and starts a new one. The field keeps only the latest
     * one, which is the task onStop cancels.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // An AsyncTask instance can be executed once, so each sync needs a new task object.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Binds the audio service with a START intent carrying player type 2, unless a binding exists
     * or is under way; audioServiceBinding is set before bindService so a second call before the
     * connection arrives does not bind twice.
     */
    private void bindAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Opens the episode screen for a row; negative positions are ignored. The playlist is
     * published through setCurrentPlaylist and the index travels as TRACK_INDEX, and the launch is
     * handed to AdHelper.showInterstitial wrapped in a DeferredIntentLaunch.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast28563_Episode.class);
            intent.addFlags(67108864);
            intent.putExtra("TRACK_INDEX", position);
            Podcast28563_PlaylistManager.setCurrentPlaylist(playlist);
            AdHelper.showInterstitial(this, new DeferredIntentLaunch(this, intent));
        }
    }

    /**
     * Fills the context menu for a row. Each entry uses the action as group id and the row
     * position as item id, which onContextItemSelected reads back. With an invalid position
     * nothing is added; without a bound cache service only share can appear. Remote, non-local
     * tracks that are not cached get download, cancel, stream and playback entries from their
     * cache state; other tracks get play, pause, stop, rewind and delete from the playlist's
     * playback state.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu contextMenu, int position) {
        boolean isCurrentTrack = true;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                contextMenu.setHeaderTitle(selected.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (selected != null && selected.isRemote() && !selected.isLocal() && !audioCacheService.isCached(selected.uri)) {
                    if (downloadEnabled) {
                        String audioUri = selected.uri;
                        CacheItem.CacheState downloadState;
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing; download-and-play is also hidden while it streams. Example:
                        // a STOPPED track shows both entries, a STREAMING one only download.
                        boolean showDownload = audioCacheService != null
                                && (downloadState = audioCacheService.getType(audioUri)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (showDownload) {
                            if (audioCacheService.getType(selected.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String audioUri = selected.uri;
                    if (audioCacheService != null && audioCacheService.getType(audioUri) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = selected.uri;
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean showStream = audioCacheService != null
                            && (streamState = audioCacheService.getType(streamUri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (showStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack stays true only when the service holds this playlist and this
                    // row is its current index; since that implies a connected service, the later
                    // calls on audioService inside this check need no null test.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // For the playing or paused current track, stop is offered, and rewind when
                    // the service position is past 0; for other tracks rewind appears when the
                    // cache holds a saved position above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(selected.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the playlist's stored playback state, while the remote
                    // branch above asks the service directly.
                    AudioService.PlaybackState currentState = playlist.playbackState;
                    if (!isCurrentTrack || currentState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause covers Preparing as well as Playing; stop appears in every state
                        // but Stopped.
                        if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (currentState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(selected.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for tracks with a cached copy.
                    if (selected != null && audioCacheService.isCached(selected.uri)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28563_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent activities, read from the activity_000_classes array.
     */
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

    /**
     * Request code 50 comes from requestSettingsPermission. If the settings right is now granted
     * and an action is parked, the flow continues with the storage step; otherwise the parked
     * action is dropped. Every result is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id. Play hands the playlist to the service and sends
     * a play intent for the current index, or 0 without a playlist. Prev and next go through the
     * service when it holds this playlist and otherwise only move the local index and redraw the
     * list. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, a missing mode counting as
     * OFF, with a toast naming the new mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop need a connected service; otherwise the tap has no effect.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Runs a context-menu action. The item id is the row position and the group id the action, as
     * onCreateEpisodeContextMenu sets them. An item id of -1 or an unknown group goes to super;
     * each known group reports handled even when its guards prevented any work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch (item.getGroupId()) {
                // Set-as-sound actions first secure the modify-settings right where the platform
                // needs it and then the storage permission, using permission ids 1, 2 and 3 for
                // ringtone, notification and alarm.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String message = formatTrackLabel(track);
                                // When the label comes out empty, the text falls back to
                                // listening_to with the name from AnalyticsIds.getName.
                                String text = message.length() == 0
                                        ? getString(R.string.listening_to, AnalyticsIds.getName(this, accentColor)) : message;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Parks the track and opens progress dialog 3; onPrepareDialog then starts the
                // info fetch that matches the track type.
                case 6:
                    if (playlist != null) {
                        AudioItem infoTrack = playlist.getItem(position);
                        if (infoTrack != null) {
                            infoTrack.type.isLiveStream();
                            trackInfoItem = infoTrack;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play for remote, non-live tracks. With the cache service bound,
                // startDownload is called with true as its last argument; unbound, a DOWNLOAD
                // intent with AUTOPLAY true goes to AudioCacheService. Case 12 does the same with
                // false in both places, and AudioCacheServiceReceiver starts playback only for
                // broadcasts carrying AUTOPLAY true.
                case 11:
                    if (playlist != null) {
                        AudioItem download = playlist.getItem(position);
                        if (download != null && download.isRemote() && !download.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(download.uri, false, true);
                            } else {
                                Intent downloadPlayIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadPlayIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", download.uri);
                                downloadPlayIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
                                startService(downloadPlayIntent);
                            }
                            getAnalyticsPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem download = playlist.getItem(position);
                        if (download != null && download.isRemote() && !download.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(download.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", download.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem download = playlist.getItem(position);
                        if (download != null) {
                            audioCacheService.cancelDownload(download.uri);
                        }
                    }
                    break;
                // Stream and play both start the row through playTrackAt.
                case 14: {
                    playTrackAt(position);
                    getAnalyticsPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(position);
                    getAnalyticsPrefix();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only on the row that is current in the service's copy of this
                // playlist.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewind: for the current track the service seeks to 0 and the saved position is
                // reset to 0; for other tracks only the saved position is reset, which needs the
                // cache service. The list is redrawn when either happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean rewound;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(position), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes through the bound cache service or, unbound, a DELETE intent; the
                // DELETED broadcast later shows a toast when the URI belongs to this playlist.
                case 19:
                    if (playlist != null) {
                        AudioItem delete = playlist.getItem(position);
                        if (delete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(delete.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", delete.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the list, restores the track-info, status and playlist flags from saved state, and
     * picks the playlist source. When the manager is busy, a fresh start recomputes the flags and
     * the spinner shows while it expands; the list then fills when the manager's broadcast
     * arrives.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setToolbarTitle(R.string.Podcast28563_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks an accent colour that has not been fetched.
        if (accentColor == -1) {
            accentColor = AnalyticsIds.getId(this);
        }
        boolean startedInProgress;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            // Keys match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            lastBadHtml = icicle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A restored fetch or an open info dialog counts as in progress.
            startedInProgress = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            refreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            startedInProgress = false;
        }
        autoStartPending = false;
        // Unless the manager is already loading or expanding, an expandable playlist is loaded
        // through the service and arrives later by broadcast. A fixed playlist is built from resources
        // straight away.
        if (!Podcast28563_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28563_track_types, R.array.Podcast28563_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // Example: a fresh launch has neither flag set and passes 86400000 ms (24 hours)
                // as maximum age; when an info fetch or dialog was restored it passes 0.
                startPlaylistLoad(!showingTrackInfo && !startedInProgress ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast28563/podcast_playlist_709825_245803_28563";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Podcast28563_track_files,
                        R.array.Podcast28563_track_titles, R.array.Podcast28563_track_descriptions, R.array.Podcast28563_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.MANUAL;
                loadedExpander.shuffleMode = resolveShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.className = "com.mivorio.dev245803.app709825.Podcast28563_Episode";
                playlist = loadedExpander.build();
                updateListView();
            }
        } else {
            // With saved state the flags come from the bundle; only a fresh start recomputes them
            // here.
            if (icicle == null) {
                refreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28563_track_types, R.array.Podcast28563_track_files);
            }
            if (Podcast28563_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this screen is shown.
        setVolumeControlStream(3);
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs. Dialog 2 shows track info in an inflated view kept in
     * trackInfoView; its button and cancel clear showingTrackInfo so it is not restored after
     * recreation. Dialog 3 is an indeterminate progress dialog whose cancel aborts the running
     * fetch and removes the dialog, so the next showDialog(3) builds and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast28563.this.showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast28563.this.showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast28563.this.trackInfoTask != null) {
                            Podcast28563.this.trackInfoTask.cancel(true);
                            Podcast28563.this.trackInfoTask = null;
                            Podcast28563.this.trackInfoItem = null;
                            Podcast28563.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, dropping share unless shareMenuVisible is set and refresh unless
     * refreshAction is. The refresh item is kept in refreshMenuItem so the spinner can run on it,
     * and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any info fetch and drops the service reference when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles options items; anything not marked handled falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // Share text prefers the service: with an active service it is listening_to around the
            // now-playing text, unless that is empty or the no_track string, followed by the
            // current item's URI. Example: now-playing "Show 12" and URI "ep12.mp3" give
            // listening_to("Show 12") plus " ep12.mp3". Otherwise the playlist's current track
            // label is used, and failing both the AnalyticsIds name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatTrackLabel(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, AnalyticsIds.getName(this, accentColor)) : message;
                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the scroll position before expanding, so updateListView can restore it when
            // the expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Shuffle items are not handled here and pass to super.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            // Repeat items need a playlist; they pass null text, so no toast appears.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Opens the episode screen at the service's current track of this playlist;
            // onPrepareOptionsMenu shows the item only in that case, and the same check is
            // repeated here with a toast fallback.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast28563_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast28563_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Prepares the managed dialogs each time they are shown: for dialog 2 it copies the trackInfo
     * fields into the view, for dialog 3 it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is no longer meant to show or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    // An empty title falls back to the track_has_no_title text; unlike the other
                    // sections, the title is not hidden.
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            // The artist, album, year, stream-status and description sections follow one pattern:
            // heading, divider line and text are made VISIBLE when their string is non-empty and
            // GONE otherwise, so an empty section leaves no gap.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text, when the content height is known.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, Podcast28563.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that matches the track type, or removes itself when no
            // track is parked.
            final AudioItem track = this.trackInfoItem;
            if (track != null) {
                // Live streams are probed with StreamInfoTask unless the URI equals lastBadHtml;
                // that case shows the info at once with empty stream data.
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        this.trackInfoItem = track;
                        StreamInfoTask.ExpandListener callback = new StreamInfoTask.ExpandListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // remember a stream whose page is no status page, so it is not fetched again
                                if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, ShoutcastInfo.empty());
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = track;
                    // Non-stream tracks read tag metadata through a MetadataListener: a result
                    // fills artist, album and year (empty when metadata is null) and swaps dialog
                    // 3 for dialog 2, while a failure only closes dialog 3.
                    MetadataListener callback = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackInfo metadata) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = track.title;
                            if (metadata != null) {
                                trackInfoArtist = metadata.artist;
                                trackInfoAlbum = metadata.album;
                                trackInfoYear = metadata.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        public void onTrackInfoFailed() {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    };
                    if (track.isAsset()) {
                        ShoutcastTask loader = new ShoutcastTask(callback);
                        trackInfoTask = loader;
                        try {
                            String fileName = track.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" and URI "ep1.mp3" open the asset
                            // "audio/ep1.mp3"; a null or empty folder opens "ep1.mp3".
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog removal is posted, so it runs after the current prepare call
                            // has returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast28563.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks are fetched by URI with DownloadInfoTask.
                        DownloadInfoTask task = new DownloadInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                // With no parked track, dialog 3 is removed on a later handler turn.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast28563.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shows go-to-current-track only when the connected service holds this playlist and it has a
     * current index, the same check onOptionsItemSelected makes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isCurrentPlaylist && currentIndex != -1);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the permission id passed to requestPermissions. A grant runs the parked
     * action with the mapped sound type, 3 becoming 4; a denial, or an empty result from an
     * interrupted request, does nothing. The pending state is cleared for every code, including
     * ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setMediaAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setMediaAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setMediaAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists a restart re-reads the manager's status: EXPANDED triggers another
     * expansion, SAVED a load with a 24-hour maximum age, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast28563_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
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

    /**
     * Marks that an instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The parked fetch item is written only when present, and
     * the dialog's scroll offset only while the info dialog shows; otherwise onCreate restores an
     * offset of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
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

    /**
     * Connects the activity to its services and broadcasts. The default play mode is read from
     * preferences, the audio and cache services are bound if not already bound or binding, and
     * each receiver is created and registered only while its field is null; onStop unregisters and
     * nulls them, so start and stop pair up.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // Cache broadcasts drive row redraws, autoplay after a download, deletion toasts, a
            // resync after the cache file loads, and error toasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            // Audio-service broadcasts cover playback state, now-playing text, position, track
            // changes and errors.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev245803.app709825.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist-manager broadcasts report loading, a missing or unusable saved playlist,
            // saving, expansion and errors.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Releases what onStart acquired: an expandable playlist is saved unless a save is already
     * running, the sync is cancelled, both services are unbound if bound or still binding, the
     * four receivers are unregistered, cached views are dropped and the spinner is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast28563_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter drops its cache store before the cache service is unbound, so rows stop
        // reading from a released service.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore(null);
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no colour was found, and the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int actionBarTextColor) {
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Turns playlist-manager broadcasts into list and service updates.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should receive the new playlist is decided before the field
                // is replaced: true when the service holds no playlist or one matching the old
                // shown playlist.
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Podcast28563_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist gets the default repeat mode and the resolved shuffle
                    // mode, is merged with the service's position by loadFromService, shown, and
                    // saved back through the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadFromService(playlist);
                    updateListView();
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayEnabled();
                    isLoggingEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing usable saved, the playlist is expanded from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that no extra save is sent, since the expand request
                // already carried SAVE_AFTER_EXPANDING, and the spinner is collapsed even when no
                // playlist came back.
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Podcast28563_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadFromService(playlist);
                    updateListView();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app709825.Podcast28563.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; of the valid statuses only ERROR_EXPANDING changes
                    // anything, by collapsing the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns cache-service broadcasts into list redraws, playback starts and toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(fromUri);
                    } else {
                        trackIndex = -1;
                    }
                    // Playback starts only when the broadcast asks for autoplay and the URI
                    // belongs to this playlist; the play intent names AudioService explicitly
                    // because audioService may still be null, and the service is bound afterwards.
                    if (trackIndex != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setUseCache(isCacheEnabled());
                        }
                        Intent playIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null,
                                Podcast28563.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                        Podcast28563.this.startService(playIntent);
                        bindAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast28563.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache service can load other files; only this activity's cache file restarts
                // the sync and redraws the list.
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                if (fileName != null && fileName.equals("Podcast28563_cache.dat")) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28563.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores audio broadcasts unless the service holds a playlist with the same content as the
     * shown one, so playback of another playlist does not move this seek bar or redraw this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                // A state change only redraws the rows.
                if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position arrives in SEEK_POSITION and defaults to 0.
                        int position = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        isLoggingEnabled();
                    }
                } else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                } else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title text through showStatusText, so they are
                    // kept in the saved state.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache's per-track records in line with the files and the
     * service. The playlist and service references are copied once at the start, so later field
     * changes do not affect a running pass, and cancellation is checked before each item. It
     * returns whether any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = Podcast28563.this.playlist;
            final AudioService audioService = Podcast28563.this.audioService;
            boolean changed;
            if (playlist != null && audioCacheService != null) {
                // Both NetworkPolicy settings are read once per pass.
                boolean checkCachedFiles = NetworkPolicy.canVerifyDownloads();
                boolean downloadQueued = NetworkPolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, items are matched against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // drop the downloaded flag when the cached file is gone
                                if (cacheItem.downloaded && !(checkCachedFiles && isCachedFilePresent(uri))) {
                                    // The flag is cleared unless verification is allowed and the
                                    // file exists; with canVerifyDownloads false, each downloaded
                                    // entry loses its flag.
                                    audioCacheService.putBoolean(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued remote non-live tracks start
                                // downloading; otherwise a PLAYING or STREAMING record that is not
                                // the service's current track is reset to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state; a stopped service leaves its record
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the downloaded flags are checked.
                    int playlistSize = playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(checkCachedFiles && isCachedFilePresent(uri))) {
                                audioCacheService.putBoolean(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
                changed = false;
            }
            return changed;
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a
         * cancelled pass does not redraw the list.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // doInBackground returns a Boolean on each path, so the cast and unboxing hold.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
