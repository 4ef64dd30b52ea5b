/*
 * Shows a podcast episode list and ties it to a background audio player service and an audio
 * download cache service. onCreate builds the playlist from resource arrays or asks
 * Podcast28568_PlaylistManager to load or expand it. Those results come back as broadcasts to
 * PlaylistManagerReceiver, which swaps in currentPlaylist, syncs it with the player and redraws
 * the RecyclerView. onStart binds both services and registers four receivers, and onStop undoes
 * all of it, so service and receiver fields are only usable between those calls. A CacheSyncTask,
 * restarted from the service connections and from the cache's LOADED broadcast, reconciles each
 * episode's cache entry with storage and player state, while row menus and toolbar items drive
 * playback, downloads, sharing, track info and setting system sounds.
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

import java.io.File;
import java.io.IOException;

public class Podcast28568 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.EpisodeMenuListener {
    /**
     * Reacts to broadcasts from AudioCacheService. It is registered in onStart for seven cache
     * actions and unregistered in onStop. Each branch matches one action string; the CANCELLED
     * branch is empty and changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            // A status change only redraws the rows; no playlist or player state is touched here.
            if("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The cache names the finished episode by its source uri. An empty or missing uri,
                // or one that indexOfUri does not find in currentPlaylist (index -1), ends the
                // branch without action.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    int itemIndex = -1;
                    if(currentPlaylist != null) {
                        itemIndex = currentPlaylist.indexOfUri(fromUri);
                    }
                    if(itemIndex != -1) {
                        // The fallback download intent built for context group 11 sets AUTOPLAY
                        // true and the one for group 12 sets it false, so only the first kind
                        // starts playback when the file is ready.
                        boolean startPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                        if(startPlay) {
                            // The player may not be bound yet. In that case the PLAY intent below
                            // still starts the service, and bindAudioService connects to it so
                            // onServiceConnected can hand over the playlist.
                            if(audioService != null) {
                                audioService.setPlaylist(currentPlaylist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // Playback starts by intent rather than by a direct call, so it works
                            // whether or not the service is bound. TRACK_INDEX is the episode's
                            // position in currentPlaylist, and PLAYER_TYPE 2 matches the value 2
                            // this class assigns to audioService.playerType everywhere.
                            Intent playintent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, Podcast28568.this, AudioService.class);
                            playintent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", itemIndex);
                            playintent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                            startService(playintent);
                            bindAudioService();
                        }
                    }
                }
            } else if("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // A toast is shown only when the deleted uri is an episode of currentPlaylist;
                    // other deletions are ignored.
                    if(currentPlaylist != null && currentPlaylist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast28568.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                if(filename != null) {
                    // Only a reload of this screen's own cache file matters. The same name is
                    // passed to selectCache in cacheConnection, and a reload means entries may
                    // have changed, so the sync task is restarted to recheck them.
                    if(filename.equals("Podcast28568_cache.dat")) {
                        // The older task is cancelled first, so it stops at its next isCancelled
                        // check and its onPostExecute skips the redraw; syncTask then refers only
                        // to the new task.
                        if(syncTask != null) {
                            syncTask.cancel(true);
                        }
                        syncTask = new CacheSyncTask();
                        if(syncTask != null) {
                            syncTask.execute();
                        }
                        adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors arrive with a ready-made message that is shown as is; an empty or
                // missing message shows nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28568.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts, but only while the bound service holds a playlist that isSameAs
     * currentPlaylist. With no service bound, or with another playlist in the player, every
     * broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingThisPlaylist()) {
                if("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
                    int currentPlayMode = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // SEEK_POSITION is passed to TimeFormatter.formatMillis, so it is treated
                        // as milliseconds, and a missing extra reads as 0. The bar and the label
                        // only update while a seek bar is held.
                        int position = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if(timeCurrent == null) {
                            timeCurrent = (TextView)findViewById(R.id.time_current);
                        }
                        if(timeCurrent != null) {
                            timeCurrent.setText(TimeFormatter.formatMillis(position));
                        }
                    }
                } else if("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action)) {
                    // Player errors replace the track title text through setStatusText, which also
                    // keeps the text in statusText so onSaveInstanceState can carry it across
                    // recreation.
                    String errorText = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                    if(errorText != null) {
                        setStatusText(errorText);
                    }
                }
            }
        }
    }

    /**
     * Handles results from the LOAD, EXPAND and SAVE requests this activity sends to
     * Podcast28568_PlaylistManager. The resulting playlist is taken from the manager's static slot
     * through getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before currentPlaylist is replaced, because it compares
                // the player's list with the old one. It is also true when the player holds no
                // playlist, so an idle player is handed the new list too.
                boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                // Repeat is reset to OFF for each freshly loaded list. Shuffle is carried over by
                // getShuffleMode from the old list, the player or the SEQUENTIAL default.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast28568_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Order matters here. syncPlaylistWithService first copies the player's
                    // current index and state into the new list, and only then does the adapter
                    // redraw it and savePlaylist write it out.
                    syncPlaylistWithService(currentPlaylist);
                    refreshAdapter();
                    // Writes the list back to the same Podcast28568_playlist.json that LOAD reads.
                    // The EXPANDED branch skips this step because expandPlaylist already sends
                    // SAVE_AFTER_EXPANDING true.
                    savePlaylist();
                    if(wasPlayingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so onPrepareOptionsMenu decides again whether "go
                    // to current track" is visible for the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt by expansion instead,
                // which also starts the refresh progress.
                expandPlaylist();
            } else if("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast28568_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(currentPlaylist);
                    refreshAdapter();
                    if(wasPlayingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The refresh progress started by expandPlaylist is collapsed whether or not a
                // playlist came back.
                hideRefreshProgress();
            } else if("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the refresh progress;
                    // other error statuses leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev245803.app709825.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the share text for one episode and places it into the listening_to string. The text
     * is the title, then artist, album and formatted date in brackets when present, then the uri.
     * For example, title Ep 1, artist Ann, album Show, no date and uri e1.mp3 give "Ep 1 (Ann,
     * Show) e1.mp3". With no title only the uri is used, and a null item, or an item with empty
     * title and uri, gives an empty track.
     */
    private String getNowPlayingText(AudioItem item) {
        String track = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    track = title + " (";
                    if(hasArtist) {
                        track += artist;
                        if(hasAlbum) {
                            track += ", " + album;
                        }
                        if(hasYear) {
                            // The date field is parsed by DateParser and shown through DateUtils
                            // as an abbreviated date in the device's locale; all three bracket
                            // variants format it the same way.
                            track += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasAlbum) {
                        track += album;
                        if(hasYear) {
                            track += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasYear) {
                        track += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    track += ")";
                } else {
                    track = title;
                }
                if(track.length() > 0) {
                    track += " ";
                }
                track += item.uri;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * The request code and row index are stored before anything else. The rationale dialog and the
     * system request answer later, and onRequestPermissionsResult reads the index back from
     * pendingIndex.
     */
    private void requestAndSave(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only appears when the platform reports that the user declined
            // this permission before. A positive answer issues the real request with the stored
            // code; a negative answer, any other button or cancelling resets both pending values
            // to -1.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast28568.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With storage permission already granted the action runs at once. Codes 1, 2 and 3
            // map to the RingtoneManager ringtone, notification and alarm types, any other code
            // does nothing, and the pending values are cleared afterwards.
            switch(requestCode) {
                case REQUEST_SET_RINGTONE:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with maxAgeInMilliseconds
     * passed as MAX_AGE_MILLISECS; onCreate passes 86400000, which is 24 hours, or 0. The outcome
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeInMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.action.LOAD", null, this, Podcast28568_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28568_playlist.json");
        loadIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadIntent);
    }

    /**
     * pendingRequestCode holds one of these three codes while a sound-setting flow is under way.
     * requestAndSave and onRequestPermissionsResult map each code to a RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; its result is handled in onActivityResult
     * rather than onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means not yet known. onCreate fetches the id from AnalyticsIds once, and the share
     * fallback text uses the name mapped from it.
     */
    int analyticsId = -1;

    /**
     * -1 in both means no sound-setting request is waiting. Both are set together in
     * requestAndSave or requestWriteSettings, and reset together when the flow ends, is declined
     * or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the track
     * info dialog, and the progress dialog shown while that info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_DOWNLOAD_INFO = 3;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Preferences file where setRepeatMode stores the chosen repeat mode, as its enum name, under
     * REPEAT_MODE_KEY.
     */
    private static final String SOUNDBOARD_PREFERENCES = "com.mivorio.dev245803.app709825.SoundBoardActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * A single Toast, created on first use by setRepeatMode and reused afterwards.
     */
    private Toast toast = null;

    private int statusFlagsA = -536870913;
    private int statusFlagsB = -536870913;

    /**
     * Binding uses two flags: audioBindRequested is set when bindService is called, and
     * audioConnected only once the connection arrives. onStop unbinds when either is set, and
     * bindAudioService does not bind again while a request is pending.
     */
    private boolean audioConnected = false;
    private boolean audioBindRequested = false;

    private SeekBar seekBar;
    private TextView timeCurrent;

    /**
     * These flags gate the ringtone, notification, alarm and share row actions;
     * onContextItemSelected ignores a group whose flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * shareOptionEnabled decides in onCreateOptionsMenu whether the toolbar share item stays and
     * is pinned. downloadOptionsEnabled decides whether the download entries appear in the row
     * menu.
     */
    private boolean shareOptionEnabled = false;
    private static boolean downloadOptionsEnabled = false;

    /**
     * Bundle keys for the track info dialog's text and scroll offset. They are written in
     * onSaveInstanceState and read back in onCreate so the dialog can be refilled after
     * recreation.
     */
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * True while the track info dialog is open; it is cleared by the dialog's button, by
     * cancelling it, or by a failed lookup. While it is set, onCreate passes a max age of 0 to the
     * playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Text for the track info dialog; onPrepareDialog hides every section whose value is null or
     * empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The episode whose info is being fetched while the progress dialog is up. Non-null means a
     * lookup is pending, and it is parcelled into the saved state so onCreate can tell that a
     * lookup was running.
     */
    AudioItem pendingItem;
    /**
     * The running info loader. It is kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set when the player binds and cleared in onDestroy. Most paths check it for null because
     * clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * On connect, the player is given this playlist if it holds none or an empty one. If it holds
     * an equivalent list (isSameAs), that instance is adopted here and in the adapter, so both
     * share the player's current index and state; a different list in the player is left alone.
     * Afterwards the cache sync restarts and a pending auto start plays the first episode.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            audioConnected = true;
            if(currentPlaylist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if(svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if(currentPlaylist.isSameAs(svcPlaylist)) {
                    currentPlaylist = svcPlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                if(syncTask != null) {
                    syncTask.cancel(true);
                }
                syncTask = new CacheSyncTask();
                if(syncTask != null) {
                    syncTask.execute();
                }
                if(pendingAutoStart) {
                    playEpisode(0);
                    pendingAutoStart = false;
                }
            }
            // The options menu is rebuilt on every connect, because the "go to current track" item
            // depends on audioService being set.
            supportInvalidateOptionsMenu();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioBindRequested stays set, so bindAudioService will not bind again until onStop
            // resets both flags.
            audioConnected = false;
        }
    };

    /**
     * Same two-flag binding pattern as the audio service, used for the cache service in onStart
     * and onStop.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    private CacheStore cacheStore;

    private AudioCacheService cacheService;
    /**
     * On connect, this selects the screen's cache file and lets the player use the cache when it
     * already holds this playlist. It then gives the adapter the cache service as its CacheStore
     * and starts a fresh CacheSyncTask. On disconnect the adapter's store is cleared so rows no
     * longer use the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheConnected = true;
            final RecyclerView.Adapter adapter;
            // This file name is the same one AudioCacheServiceReceiver checks in its LOADED branch
            // to restart the sync.
            cacheService.selectCache("Podcast28568_cache.dat");
            if(audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            adapter = recyclerView.getAdapter();
            if(adapter != null) {
                PodcastListAdapter audioAdapter = (PodcastListAdapter)adapter;
                audioAdapter.setCacheStore(cacheService);
            }
            if(syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            if(syncTask != null) {
                syncTask.execute();
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheStore = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                PodcastListAdapter audioAdapter = (PodcastListAdapter)adapter;
                audioAdapter.setCacheStore((CacheStore)null);
            }
        }
    };

    // Toggles the visibility of the current time text on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(timeCurrent != null) {
                if(blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Flipped on each blink tick. It holds the visibility to apply on the next tick, so the first
     * tick hides the time label.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;

    /**
     * Last toolbar palette color reported to onToolbarSwatchReady; a reported -1 leaves it
     * unchanged.
     */
    private int swatchColor;
    private String statusText;

    /**
     * Screen rotation taken from the default display in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Created on the main thread with the activity. showTrackInfo and the error paths in
     * onPrepareDialog post dialog changes through it so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the player's position and mirrors it on the seek bar and the elapsed-time label. It
     * posts itself again on the seek bar one second later only while the player is playing, so a
     * pause ends the loop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        if(timeCurrent == null) {
                            timeCurrent = (TextView)findViewById(R.id.time_current);
                        }
                        if(timeCurrent != null) {
                            timeCurrent.setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if(timeCurrent == null) {
                            timeCurrent = (TextView)findViewById(R.id.time_current);
                        }
                        if(timeCurrent != null) {
                            timeCurrent.setText("0:00");
                        }
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Plays one row: it moves the playlist's current index, hands the playlist to the player, and
     * resumes from a position saved in the cache under the episode's uri when that position is 0
     * or more. For example, a saved 90000 is sent as SEEK_TO 90000. Nothing is started when the
     * adapter has no item at the index or no player is bound.
     */
    private void playEpisode(int index) {
        if(currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            // The item comes from the adapter rather than from currentPlaylist, so the index is
            // the row position the adapter uses.
            item = (AudioItem)adapter.getItem(index);
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", index);
            if(cacheService != null) {
                int position = cacheService.getInt(item.uri);
                if(position >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Cleared so the next setStatusText looks up the title view again.
            trackTitleView = null;
            // If the player is not bound yet, the same play intent is used to bind. The connection
            // callback can then hand over the playlist once it arrives.
            if(!audioConnected) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view, which is looked
     * up once and cached in trackTitleView.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Checks each condition before delegating to SetRingtoneService: external storage must be
     * mounted, a playlist must exist, the index must be valid, live streams are refused, and a
     * ringtone needs a voice-capable device. Each failure shows a toast naming the problem;
     * otherwise the item, its folder and the RingtoneManager type are sent to the service.
     */
    private void setSoundFromItem(int index, int ringtoneType) {
        AudioItem item;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(currentPlaylist != null) {
                item = null;
                if(currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(Podcast28568.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tmanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // Without a TelephonyManager the device is treated as voice capable.
                        // PHONE_TYPE_NONE blocks only the ringtone type, not notification or alarm
                        // sounds.
                        boolean supportsVoice = tmanager != null ? tmanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
                        if(!supportsVoice && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Podcast28568.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent rtintent = new Intent(Podcast28568.this, SetRingtoneService.class);
                            rtintent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_ITEM", item);
                            rtintent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            rtintent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(rtintent);
                        }
                    }
                } else {
                    Toast.makeText(Podcast28568.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast28568.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast28568.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts, and throws
     * IllegalArgumentException for any other value. setSoundFromItem is only called here with
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, so this class never reaches the throw.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = "";
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Returns true only for a non-null string that differs from lastBadHtml; null gives false.
     * onPrepareDialog uses it to decide whether a live stream lookup runs.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if(html != null) {
            isNew = !html.equals(lastBadHtml);
        }
        return isNew;
    }
    /**
     * Set by the stream lookup's error callback for HTTP status and non-status-page errors. It is
     * saved and restored under STATE_LAST_BAD_7_HTML so it survives recreation.
     */
    volatile String lastBadHtml;

    /**
     * Always returns "podcast_event".
     */
    private static String getEventKey() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Whether the playlist comes from the manager service. onCreate sets it from
     * Playlist.isExpandable, it is saved in instance state, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first episode is played once both the player and the playlist are ready;
     * onCreate always starts it as false.
     */
    private boolean pendingAutoStart;
    private boolean retainingForConfigChange;
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Reachability is checked by one ParentChecker shared by every instance, given the string
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28568_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    /**
     * A color of -1 is treated as no swatch and keeps the previous swatchColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if(color != -1) {
            swatchColor = color;
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set in onCreate. Most handlers call getAdapter on it without a null check, so it must exist
     * before services connect or broadcasts arrive, which onCreate running before onStart
     * guarantees.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The toolbar refresh item, kept only while the menu contains one. While it is null, progress
     * requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * startProgressWhenReady holds a progress request made before the menu existed;
     * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
     * the menu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The list this screen shows and edits. It is replaced by PlaylistManagerReceiver, built by
     * onCreate for fixed lists, or swapped for the player's equivalent instance when the audio
     * service connects.
     */
    private Playlist currentPlaylist;

    /**
     * Every start path cancels the previous task before creating a new one, and onStop cancels the
     * task and drops the reference.
     */
    private CacheSyncTask syncTask;

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. An
     * expander-built list carrying the id, manual expand mode, current shuffle mode, repeat OFF
     * and the episode class name goes into the manager's static slot first, and the four resource
     * array ids go into the intent. SAVE_AFTER_EXPANDING is set to true, and the refresh progress
     * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28568_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast28568/podcast_playlist_709825_245803_28568";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev245803.app709825.Podcast28568_Episode";
        Podcast28568_PlaylistManager.setCurrentPlaylist(expander.build());
        loadIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28568_track_files);
        loadIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28568_track_titles);
        loadIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28568_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28568_track_types);
        loadIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28568_playlist.json");
        loadIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, passing this activity as context and both listeners, the
     * current playlist, the cache service (possibly still null) and the row layout. Later calls
     * swap the playlist and cache store into the existing adapter. It then scrolls to the row
     * saved by saveListState and handles a pending auto start.
     */
    private void refreshAdapter() {
        RecyclerView.Adapter adapter;
        if(recyclerView != null) {
            adapter = recyclerView.getAdapter();
            if(adapter == null) {
                recyclerView.setAdapter(new PodcastListAdapter(this, this, this, currentPlaylist, cacheService, R.layout.podcast_list_row_podcast28568));
            } else {
                PodcastListAdapter audioAdapter = (PodcastListAdapter)adapter;
                if(audioAdapter != null) {
                    audioAdapter.setPlaylist(currentPlaylist);
                    if(cacheService != null) {
                        audioAdapter.setCacheStore(cacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                // listIndex is the row saved by saveListState, defaulting to 0 when nothing has
                // been saved yet.
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // An auto start plays the first episode only if the player is still preparing, or is
            // paused on some other playlist. Either way the request is consumed.
            if(pendingAutoStart && currentPlaylist != null && audioService != null) {
                boolean wasPlayingThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if(audioService.isPreparing() || (audioService.isPaused() && !wasPlayingThisPlaylist)) {
                    playEpisode(0);
                }
                pendingAutoStart = false;
            }
        }
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void syncPlaylistWithService(Playlist playlist) {
        // Does nothing without a bound player or a playlist. If the player holds this exact
        // currentPlaylist instance, only the playback state is copied. If it holds a list that is
        // not isSameAs the new one, the method returns and the player keeps its own list.
        if(audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if(svcPlaylist != null) {
                if(!svcPlaylist.isSameInstance(currentPlaylist)) {
                    if(!svcPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The player's own index is trusted only while it still points at the item
                    // being played. Otherwise the playing item is searched for in the new list
                    // with indexOf, then by uri. For example, a player at index 3 playing an
                    // episode now found at 5 moves the new list to 5; no match leaves the new
                    // list's index as it was.
                    int index = svcPlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = playlist.indexOf(item);
                            if(index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Unless the early return fired, the player always ends up holding the new list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Takes the shuffle mode from the current playlist, else from the player, else SEQUENTIAL. It
     * returns null when the current playlist's own shuffleMode is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first completely visible row (0 when none is fully visible), plus the playlist's
     * playback state name and current index, into this activity's private preferences. commit
     * writes synchronously, so the values are stored before the method returns.
     */
    private void saveListState() {
        if(layoutManager != null) {
            final int mostVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            int persistIndex = 0;
            if(mostVisibleItem != RecyclerView.NO_POSITION) {
                persistIndex = mostVisibleItem;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", persistIndex);
                    if(currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The null checks come first so that isSameAs is only called with both objects present.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API level 23 (M) no runtime grant is needed to write system settings, so the result is
     * true; from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * When the menu item exists its action view is expanded now; otherwise the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu build does not restart the progress.
     */
    private void hideRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes currentPlaylist in the manager's static slot, then starts its SAVE action for the
     * playlist file. The slot must be filled before startService because the intent carries only
     * the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.action.SAVE", null, this, Podcast28568_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28568_playlist.json");
        Podcast28568_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Binds only when the service is neither connected nor already requested. The START intent
     * with player type 2 goes to bindService, and BIND_AUTO_CREATE creates the service if it is
     * not running.
     */
    private void bindAudioService() {
        if(!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Uses the same pending bookkeeping as requestAndSave, but for the system write-settings
     * grant. A positive answer opens the write-settings screen for this package. Its result
     * returns to onActivityResult under REQUEST_WRITE_SETTINGS, which continues with
     * requestAndSave if the grant was given.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app709825"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
     * applied in onPrepareDialog and reset to 0 for each newly filled dialog.
     */
    int scrollY;

    private View trackInfoView;

    /**
     * Fills the track info fields for a live stream and opens the dialog. The work is posted to
     * handler so it runs on the main thread whatever thread the loader callback uses, and the
     * progress dialog is removed first. When info is non-null and is not the same reference as
     * ShoutcastInfo.empty(), the current song is added below the title after a blank line (title
     * Radio and song Tune give Radio, a blank line, then Tune), and the status text lists online
     * state, listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_DOWNLOAD_INFO);
                    if(info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if(info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast =
                            (info.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                            newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, info.bitrate)
                        ;
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // No tag data is read for streams, so artist, album and year are cleared and
                    // onPrepareDialog hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private static final String STATE_PENDING_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_START_REFRESH_ACTION = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Reconciles cache entries with storage and player state on a background thread. It reads the
     * three activity fields once at the start, so later reassignment does not affect a running
     * pass. It returns whether any entry changed, so the rows are redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        public CacheSyncTask() {
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Boolean doInBackground(Void... dummy) {
            final Playlist currentPlaylist = Podcast28568.this.currentPlaylist;
            final AudioService audioService = Podcast28568.this.audioService;
            final AudioCacheService cacheService = Podcast28568.this.cacheService;
            boolean didReload = false;
            if(currentPlaylist != null && cacheService != null) {
                // autoKeep comes from NetworkPolicy.canVerifyDownloads; when it is false, the
                // check below clears every downloaded flag in the list. autoDownload lets queued
                // episodes start downloading during the pass.
                boolean autoKeep = NetworkPolicy.canVerifyDownloads();
                boolean autoDownload = NetworkPolicy.isAutoDownloadEnabled();
                if(audioService != null) {
                    // Player state is only mirrored into the cache when the player holds this
                    // playlist; otherwise items are compared against AudioItem.empty().
                    boolean detectPlayingTracks = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem audioItem = detectPlayingTracks ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    // The loop stops once the task is cancelled, leaving later entries for the
                    // next pass.
                    for(int ix = 0; ix < size && !isCancelled(); ix++) {
                        AudioItem item = currentPlaylist.getItem(ix);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(audioItem);
                            if(cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    // A downloaded entry keeps its flag only when storage
                                    // can be read and the file at the stored path still
                                    // exists. Otherwise the flag is cleared with putBoolean(uri,
                                    // false).
                                    if(!(autoKeep && cacheService != null && uri != null && uri.length() > 0 && (new File(cacheService.getString(uri))).exists())) {
                                        cacheService.putBoolean(uri, false);
                                        didReload = true;
                                    }
                                }
                                CacheItem.CacheState type = cacheItem.state;
                                // A queued episode that is remote and not a live stream starts
                                // downloading when auto download is on. A PLAYING or STREAMING
                                // mark on any episode other than the one now playing is reset to
                                // STOPPED.
                                if(autoDownload && type == CacheItem.CacheState.QUEUED) {
                                    if(item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if(type == CacheItem.CacheState.PLAYING || type == CacheItem.CacheState.STREAMING) {
                                    if(!(detectPlayingTracks && isCurrent)) {
                                        cacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                        didReload = true;
                                    }
                                }
                            }
                            // The episode the player is on is marked STREAMING or PLAYING while
                            // playing, depending on isStreaming, or PAUSED while paused. In any
                            // other player state its mark is left as it is.
                            if(detectPlayingTracks && isCurrent) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        cacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                        didReload = true;
                                    } else {
                                        cacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                        didReload = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    cacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                    didReload = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded-file check runs, and play states are
                    // left untouched.
                    int size = currentPlaylist.size();
                    for(int ix = 0; ix < size && !isCancelled(); ix++) {
                        AudioItem item = currentPlaylist.getItem(ix);
                        if(item != null) {
                            String uri = item.uri;
                            if(cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(!(autoKeep && cacheService != null && uri != null && uri.length() > 0 && (new File(cacheService.getString(uri))).exists())) {
                                        cacheService.putBoolean(uri, false);
                                        didReload = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return didReload;
        }
        @Override
        protected final void onPostExecute(Boolean didReload) {
            // Redraws only when the pass changed something and was not cancelled.
            if(!isCancelled() && didReload && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Callers pass one OnClickListener that tells the positive and negative buttons apart by its
     * which argument, plus a cancel listener that resets the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.b(message).a(clickListener).b(clickListener).a(cancelListener);
        builder.b().show();
    }

    /**
     * Opens the episode screen for a tapped row with index 0 or more and shares the playlist
     * through the manager's static slot. The launch waits for the interstitial ad step through
     * DeferredIntentLaunch. CLEAR_TOP brings back an episode screen already in the task instead of
     * stacking a new one on top.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if(trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast28568_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast28568_PlaylistManager.setCurrentPlaylist(currentPlaylist);
            DeferredIntentLaunch deferral = new DeferredIntentLaunch(this, intent);
            AdHelper.showInterstitial(this, deferral);
        }
    }
    /**
     * Only the write-settings result is handled here, and the grant is re-read with
     * canWriteSettings rather than taken from resultCode. The pending flow resumes only if both
     * pending values are still set; otherwise they are reset.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingIndex != -1) {
                        requestAndSave(pendingRequestCode, pendingIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Play, pause and stop reach the player by intent. Prev and next go to the player only while
     * it holds this playlist; otherwise they move the list's own cursor and redraw. The repeat
     * button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            final int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes at the list's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast28568.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast28568.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if(id == R.id.indicator_repeat) {
                // A null playlist or null repeat mode counts as OFF, so the first tap then selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = currentPlaylist != null && currentPlaylist.repeatMode != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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
     * Row menu items carry the row's playlist index as item id and the action as group id. Groups
     * 1 to 3 set ringtone, notification or alarm sound; 4 shares; 6 opens track info; 11 downloads
     * and plays; 12 downloads; 13 cancels a download; 14 streams; 15 plays; 16 pauses; 17 stops;
     * 18 rewinds; 19 deletes the cached file. An id of NO_POSITION or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isDone;
        final int menuId = item.getItemId();
        if(menuId != RecyclerView.NO_POSITION) {
            isDone = true;
            final int index = item.getItemId();
            switch(item.getGroupId()) {
                case 1: {
                    if(ringtoneAllowed) {
                        // Setting a system sound needs the write-settings grant as well as storage
                        // permission. The write-settings check runs first, and requestAndSave
                        // follows either now or from onActivityResult.
                        if(canWriteSettings()) {
                            requestAndSave(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            requestAndSave(REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            requestAndSave(REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                }
                case 4: {
                    if(shareAllowed) {
                        Intent intent = null;
                        if(currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if(audioItem != null) {
                                // Shares the episode's label through an ACTION_SEND text intent;
                                // an empty label is replaced by the app name from AnalyticsIds.
                                String message = getNowPlayingText(audioItem);
                                if(message.length() == 0) {
                                    message = getString(R.string.listening_to, AnalyticsIds.getName(this, analyticsId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Podcast28568.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast28568.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if(currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if(audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Stores the item for onPrepareDialog, which starts the matching info
                            // loader when the progress dialog is shown.
                            pendingItem = audioItem;
                            showDialog(DIALOG_DOWNLOAD_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    if(currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if(audioItem != null && audioItem.isRemote()) {
                            if(!audioItem.type.isLiveStream()) {
                                // With the cache bound, the download starts directly. Otherwise an
                                // intent with AUTOPLAY true starts the cache service, and a later
                                // DOWNLOADED or ALREADY_IN_CACHE broadcast starts playback in
                                // AudioCacheServiceReceiver.
                                if(cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if(currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Same as group 11 but with AUTOPLAY false, so the episode is only
                            // stored.
                            if(cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if(currentPlaylist != null && cacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if(audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Streaming and playing both go through playEpisode, which calls
                    // setUseCache(true) on the player in both cases.
                    playEpisode(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playEpisode(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop only act when the player holds this playlist and this row is
                    // its current index; otherwise the choice is ignored.
                    if(audioService != null && (currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index))) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    if(audioService != null && (currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index))) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case 18: {
                    // Rewinding the playing row seeks the player to 0 and, with a cache bound,
                    // clears the saved resume position that playEpisode would send as SEEK_TO. On
                    // any other row only the saved position is reset. With neither a matching
                    // player nor a cache, nothing changes and no redraw happens.
                    boolean hasChanged = true;
                    if(audioService != null && currentPlaylist != null) {
                        if(currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.putInt(currentPlaylist.getUri(index), 0);
                            }
                        } else if(cacheService != null) {
                            cacheService.putInt(currentPlaylist.getUri(index), 0);
                        } else {
                            hasChanged = false;
                        }
                        if(hasChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if(currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if(audioItem != null) {
                            if(cacheService != null) {
                                // Deletion goes straight to the bound cache, or through a DELETE
                                // intent to the cache service when it is not bound.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    isDone = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            isDone = super.onContextItemSelected(item);
        }
        return isDone;
    }
    /**
     * Builds the row menu only for a valid index, and without a bound cache service only the share
     * entry can be added. Episodes that are remote, not local and not cached get download, cancel,
     * stream, pause, stop and rewind entries according to their cache state. All other episodes
     * get play, pause, stop, rewind and delete entries according to the playlist's playback state.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
        if(currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(cacheService != null) {
                if(item != null && item.isRemote() && !item.isLocal() && !cacheService.isCached(item.uri)) {
                    if(downloadOptionsEnabled) {
                        CacheItem.CacheState syncState;
                        // Download entries appear only when the episode is not QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING. "Download and play" is also hidden
                        // while it is STREAMING, and the plain download stays offered then.
                        boolean canBeSynced = cacheService != null && (syncState = cacheService.getType(item.uri)) != CacheItem.CacheState.QUEUED && syncState != CacheItem.CacheState.DOWNLOADING && syncState != CacheItem.CacheState.DOWNLOADED && syncState != CacheItem.CacheState.PLAYING;
                        if(canBeSynced) {
                            if(cacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if(cacheService != null && cacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the episode is STREAMING, DOWNLOADING, DOWNLOADED
                    // or PLAYING.
                    boolean canBeStreamed = cacheService != null && (streamState = cacheService.getType(item.uri)) != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if(canBeStreamed) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrent = false;
                    if(audioService != null && currentPlaylist.isSameAs(audioService.getPlaylist())) {
                        isCurrent = currentPlaylist.isCurrentIndex(index);
                    }
                    if(isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the row to be the player's current item while playing or paused,
                    // and rewind then needs a player position above 0. For any other row, rewind
                    // appears when the cache holds a saved position above 0.
                    if(isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(cacheService.getInt(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = false;
                    if(audioService != null && currentPlaylist.isSameAs(audioService.getPlaylist())) {
                        isCurrent = currentPlaylist.isCurrentIndex(index);
                    }
                    // Play state here comes from the playlist's playbackState, which
                    // syncPlaylistWithService copies from the player. Play is shown unless this
                    // row is current and Playing, pause while Playing or Preparing, and stop
                    // unless Stopped.
                    AudioService.PlaybackState state = currentPlaylist.playbackState;
                    if(!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if(isCurrent) {
                        if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if(state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if(audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(cacheService.getInt(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for an episode the cache reports as cached.
                    if(item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if(shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets up the list, restores the track info and refresh state from the bundle, then obtains
     * the playlist. When the manager is idle, an expandable playlist is loaded through it with a
     * max age of 24 hours, or 0 when a track info dialog was open or being fetched. A fixed
     * playlist is built directly from the resource arrays and shown at once. When the manager is
     * busy, a fresh start only sets the expandable flags, and progress is shown while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28568_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(analyticsId == -1) {
            analyticsId = AnalyticsIds.getId(this);
        }
        boolean gettingTrackInfo;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_PENDING_ITEM);
            // A pending lookup counts like an open dialog, because onPrepareDialog starts a loader
            // for pendingItem whenever the progress dialog is prepared.
            gettingTrackInfo = pendingItem != null ? true : showingTrackInfo;
            trackTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            scrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if(statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_REFRESH_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }
        pendingAutoStart = false;
        if(!Podcast28568_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28568_track_types, R.array.Podcast28568_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so a list saved within the last day may be reused; with
                // a dialog involved, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast28568/podcast_playlist_709825_245803_28568";
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Podcast28568_track_files, R.array.Podcast28568_track_titles, R.array.Podcast28568_track_descriptions, R.array.Podcast28568_track_types);
                filled.expandMode = Playlist.ExpandMode.MANUAL;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.className = "com.mivorio.dev245803.app709825.Podcast28568_Episode";
                currentPlaylist = filled.build();
                refreshAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28568_track_types, R.array.Podcast28568_track_files);
            }
            if(Podcast28568_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Track info uses an inflated layout kept in trackInfoView so onPrepareDialog can fill it, and
     * closing it by button or by cancel clears showingTrackInfo. The progress dialog is
     * indeterminate, and cancelling it cancels the running loader and removes the dialog so that
     * the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            case DIALOG_DOWNLOAD_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_DOWNLOAD_INFO);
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
     * Share stays in the menu only when shareOptionEnabled is set, and is then pinned to the
     * toolbar with its icon. Refresh stays only when needRefreshAction is set, and a progress
     * request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * Cancels any info lookup still running, forgets the pending item and drops the player
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }
    /**
     * Handles preferences, share, stop, refresh, the repeat modes and jumping to the current
     * episode. Unhandled items, including both shuffle entries, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isDone;
        switch(item.getItemId()) {
            case R.id.preferences:
                Intent settings = new Intent(this, PodcastPreferences.class);
                startActivity(settings);
                isDone = true;
                break;
            case R.id.share:
                String message = "";
                // While the player is active, the message uses its now-playing text unless that
                // equals the no_track string, followed by the playing uri. For example, text Ep 2
                // and uri e2.mp3 give the listening_to text for Ep 2, a space, then e2.mp3.
                // Otherwise the playlist's current episode is described by getNowPlayingText.
                if(audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null) {
                        if(message.length() > 0) {
                            message = message + " ";
                        }
                        message += item2.uri;
                    }
                } else if(currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem item2 = currentPlaylist.getCurrentItem();
                    message = getNowPlayingText(item2);
                }
                if(message.length() == 0) {
                    message = getString(R.string.listening_to, AnalyticsIds.getName(this, analyticsId));
                }
                Intent msgIntent = new Intent(Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(msgIntent);
                isDone = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isDone = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first, so refreshAdapter can return to it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                isDone = true;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                isDone = false;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                isDone = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat menu entries need a playlist and show no toast, since the message
                // passed is null.
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isDone = true;
                } else {
                    isDone = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isDone = true;
                } else {
                    isDone = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isDone = true;
                } else {
                    isDone = false;
                }
                break;
            case R.id.goto_current_track:
                // Uses the same test as onPrepareOptionsMenu: the player must hold this playlist
                // and the list must have a current index. Otherwise a toast says there is no
                // current track.
                if(currentPlaylist != null && audioService != null) {
                    boolean canBePlayed = currentPlaylist.isSameAs(audioService.getPlaylist());
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if(canBePlayed && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast28568_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast28568_PlaylistManager.setCurrentPlaylist(currentPlaylist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(Podcast28568.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast28568.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isDone = true;
                break;
            default:
                isDone = false;
                break;
        }
        return isDone || super.onOptionsItemSelected(item);
    }
    /**
     * Saves the scroll row and playback details on every pause, and marks that no
     * configuration-change retain is in progress.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingForConfigChange = false;
    }
    /**
     * Fills the managed dialogs each time they are shown. For track info, each section is visible
     * only with non-empty text; otherwise it is hidden along with its heading and divider. For the
     * progress dialog the loader depends on the item: a live stream uses StreamInfoTask unless
     * isNewHtml rules it out, an asset is opened from the app's assets, and anything else is
     * fetched by DownloadInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    if(trackTitle != null && trackTitle.length() > 0) {
                        title.setText(trackTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackArtist != null && trackArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artist != null) {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackAlbum != null && trackAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackYear != null && trackYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackShoutcast != null && trackShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcast != null) {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackDescription != null && trackDescription.length() > 0) {
                    if(descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if(descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if(description != null) {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Podcast28568.this.scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if(descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if(description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_DOWNLOAD_INFO) {
            if(pendingItem != null) {
                final AudioItem item = pendingItem;
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        StreamInfoTask.ExpandListener listener = new StreamInfoTask.ExpandListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                            @Override
                            public void onError(String message, int code) {
                                // A page that is no status page, or an HTTP error, is not asked for again.
                                if(code == StreamInfoTask.ERROR_HTTP_STATUS || code == StreamInfoTask.ERROR_NOT_STATUS_PAGE) {
                                    lastBadHtml = message;
                                }
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onMetadataLoaded(TrackInfo info) {
                            // Once tag data has loaded, the progress dialog is removed and the tag
                            // title is used when present, otherwise the playlist title. The stream
                            // status section stays empty for files.
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_DOWNLOAD_INFO);
                            trackTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                            trackAlbum = info.album;
                            trackArtist = info.artist;
                            trackYear = info.year;
                            trackShoutcast = "";
                            trackDescription = item.description;
                            scrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if(item.isAsset()) {
                        ShoutcastTask loader = new ShoutcastTask(listener);
                        trackInfoTask = loader;
                        String path = "";
                        try {
                            path = item.uri;
                            // An asset path gets the playlist folder as a prefix when one is set;
                            // for example, folder audio and uri ep1.mp3 give audio/ep1.mp3.
                            if(currentPlaylist.folder != null && !"".equals(currentPlaylist.folder)) {
                                path = currentPlaylist.folder + "/" + path;
                            }
                            loader.execute(getAssets().openFd(path));
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Podcast28568.this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                                        Podcast28568.this.removeDialog(DIALOG_DOWNLOAD_INFO);
                                        showingTrackInfo = false;
                                    }
                                });
                            }
                        }
                    } else {
                        DownloadInfoTask downloadTask = new DownloadInfoTask(listener);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the dialog is closed with
                // an error toast.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Podcast28568.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            Podcast28568.this.removeDialog(DIALOG_DOWNLOAD_INFO);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }
    /**
     * Shows "go to current track" only when the player holds this playlist and the playlist has a
     * current index; without a player or playlist it is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if(menuItem != null) {
            if(currentPlaylist != null && audioService != null) {
                boolean canBePlayed = currentPlaylist.isSameAs(audioService.getPlaylist());
                int trackIndex = currentPlaylist.getCurrentIndex();
                menuItem.setVisible(canBePlayed && trackIndex != -1);
            } else {
                menuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the pending sound action for pendingIndex when the first result is granted. Any result,
     * including a denial or an unrelated code, then resets both pending values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }
    /**
     * For an expandable playlist, returning from stopped re-expands the list when the manager's
     * status is EXPANDED, or reloads it with a 24-hour max age when it is SAVED. Other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus currentStatus = Podcast28568_PlaylistManager.getStatus(this);
            if(currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(currentStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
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
     * Marks that the activity is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the pending lookup item, lastBadHtml, the track info text and scroll offset, the
     * refresh flags and the status text, matching the reads in onCreate. The scroll offset is
     * refreshed from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(pendingItem != null) {
            savedInstanceState.putParcelable(STATE_PENDING_ITEM, pendingItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, scrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(STATE_START_REFRESH_ACTION, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }
    /**
     * Reads the default play mode, binds the player and the cache service once each, and registers
     * the four receivers. Each receiver is registered only when its field is null, so a repeated
     * onStart does not register it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if(!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app709825.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app709825.Podcast28568.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }
    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is saving or expanding,
     * stops the sync task and unbinds the player. It clears the adapter's cache store before
     * unbinding the cache service, then unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Podcast28568_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if(audioConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
            PodcastListAdapter audioAdapter = (PodcastListAdapter)adapter;
            audioAdapter.setCacheStore((CacheStore)null);
        }
        if(cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
        }
        if(cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on their next use after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Applies the repeat mode to the player and the playlist and stores its name in the
     * preferences file. A non-empty message is shown in the single reused toast, so repeated taps
     * change its text instead of creating a new toast each time.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_PREFERENCES, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            if(message != null && message.length() > 0) {
                if(toast == null) {
                    toast = Toast.makeText(Podcast28568.this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
}
