/*
 * Lists the episodes of one podcast playlist and drives playback, downloads and per-episode
 * actions for it. The playlist is either built at once from resource arrays or loaded and expanded
 * by Podcast28558_PlaylistManager, which reports back by broadcast to PlaylistManagerReceiver.
 * Between onStart and onStop the activity binds AudioService for playback and AudioCacheService
 * for downloads and resume positions, and registers four broadcast receivers. The two
 * ServiceConnections hand the shared playlist to the service and start CacheSyncTask, which
 * reconciles each row's cache state in the background. Row context-menu groups, the options menu
 * and the track info dialogs all read and write the same playlist, audioService and
 * audioCacheService fields.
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
import java.net.HttpURLConnection;

public class Podcast28558 extends MivorioActivity implements View.OnClickListener,
        PodcastListAdapter.EpisodeClickListener,
        PodcastListAdapter.EpisodeMenuListener {
    /**
     * One checker shared by every instance; isParentReachable delegates to it, passing this
     * activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; the
     * track-info callbacks use it to remove and show dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved. onCreate fills it once from AnalyticsIds.getId, and both share
     * paths pass it to AnalyticsIds.getName for fallback text when no track text is available.
     */
    int themeColor = -1;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode each time onStart runs.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created lazily by setRepeatMode and then reused, so successive repeat changes set the text
     * of one toast rather than creating a new toast per tap.
     */
    private Toast toast = null;

    private int savedFlags = 0xDFFFFFFF;
    private int savedFlagsMask = 0xDFFFFFFF;

    /**
     * Only overwritten with real colours: onToolbarSwatchReady ignores a title colour of -1.
     */
    private int toolbarSwatchColor;

    /**
     * Set from the binder in audioConnection and nulled in onDestroy. Nearly every playback path
     * checks it for null, because binding is asynchronous and may not have completed yet.
     */
    private AudioService audioService;
    /**
     * Bound means the connection has arrived; binding means bindService was called but the
     * connection may still be pending. bindAudioService checks both so a second bind is not issued
     * while the first is outstanding, and onStop unbinds when either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Shared by all instances; onCreateEpisodeContextMenu offers the download entries (groups 11
     * and 12) only while this is true.
     */
    private static boolean downloadEnabled = false;
    /**
     * Uses the same bound/binding pairing as the audio service, managed by cacheConnection and
     * onStop; the service also serves as the CacheStore handed to the list adapter.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Each receiver field is null while unregistered; onStart registers only null ones and onStop
     * unregisters and nulls them, so registrations never double up.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list currently shown. It can be replaced by the service's own instance on connect or by
     * the manager's result in PlaylistManagerReceiver, so code reads the field each time instead
     * of holding a copy.
     */
    private Playlist playlist;
    private CacheStore cacheList;
    /**
     * Holds only the latest sync task; startCacheSync cancels the previous one and onStop cancels
     * this one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Gates for the per-row ringtone, notification, alarm and share actions; onContextItemSelected
     * checks them again, so a selection arriving while a gate is off is consumed as handled
     * without acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When true onCreateOptionsMenu pins the share action to the toolbar; when false it removes
     * the item from the menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * Flipped by blinkTimer on every tick so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    private SeekBar seekBar;
    /**
     * Looked up lazily by showCurrentTime and then reused; onStop does not clear it.
     */
    private TextView timeCurrentView;

    /**
     * Looked up lazily by showStatusText; playTrack sets it back to null so the next status text
     * finds the view again.
     */
    private TextView trackTitleView;

    private int lastRotation = -1;

    /**
     * Carries a ringtone, notification or alarm request across its asynchronous steps: the
     * rationale dialog, the system permission prompt and the write-settings screen. -1 means
     * nothing is pending; onRequestPermissionsResult, negative answers, cancels and the immediate
     * path reset both fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Whether the playlist is built by the manager service rather than straight from resources;
     * restored from the bundle on recreation, it decides whether onStop saves the list and
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Cached by onCreateOptionsMenu only while the refresh action is kept; null otherwise, which
     * makes showRefreshProgress defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the menu exists, so onCreateOptionsMenu can
     * start it once the item is inflated; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the refresh action belongs in the options menu; onCreate sets it only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Runs when AudioService binds. It adopts the service's playlist object when the service holds
     * the same list, so both share one current index and playback state; it hands over ours when
     * the service has none; and it leaves the service alone when it is busy with a different
     * non-empty list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                // If the service already has a playlist, check whether it is ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is a different list falls through with no
                // change, so opening this screen does not replace what the service is playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service doesn't have a playlist; give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }
                // Started from both connections because the task does its full pass only when the
                // playlist, the cache service and the audio service are all present; whichever
                // connection arrives second gets the complete reconciliation.
                startCacheSync();
                // playTrack needs a bound service, so an autoplay request that refreshList could
                // not honour waits here until the connection arrives.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the options menu now that audioService is set, so onPrepareOptionsMenu can
            // decide whether the go-to-current-track entry shows.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // a null check alone does not prove a live connection.
            audioServiceBound = false;
        }
    };

    /**
     * Cleared in onCreate; consumed by refreshList or by onServiceConnected, whichever finds both
     * a playlist and a service.
     */
    private boolean pendingAutoPlay;

    /**
     * Runs when AudioCacheService binds: selects this screen's cache file, gives the adapter the
     * store so rows can show download state, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The same file name is matched in AudioCacheServiceReceiver's LOADED branch, so a
            // finished load of this cache triggers another sync and a row refresh.
            audioCacheService.selectCache("Podcast28558_cache.dat");
            // Cache use is switched on here only when the service is already playing this list;
            // otherwise playTrack turns it on when playback starts from this screen.
            if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache list and the adapter's store are dropped so rows stop reading a service
            // that has gone.
            cacheServiceBound = false;
            cacheList = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore((CacheStore) null);
            }
        }
    };

    /**
     * True from the moment track info is ready until the dialog is dismissed or cancelled; saved
     * in the bundle, and on recreation it makes onCreate request the saved playlist with a max age
     * of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the track info description, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * Each tick applies the current blinkVisible value and then inverts it, so consecutive ticks
     * alternate visibility; nothing happens until the time view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; that case shows 0:00
                    // instead of formatting a negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    // The runnable reposts itself one second later only while playing, so it stops
                    // on pause or stop and has to be posted again for updates to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast28558.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then an optional bracket of album, artist and
     * formatted date joined by commas, then the item's uri, all wrapped in the listening_to
     * string. Example: title "Ep 5", album "Show", artist "Host" and no date give "Ep 5 (Show,
     * Host) " followed by the uri. Without a title only the uri is used; a null item or empty uri
     * passes an empty string to the format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title;
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only if at least one of album, artist and date is present,
                // and commas separate only the parts that exist; with just a date it reads
                // "(date)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The raw date string goes through DateParser.parse and is shown by
                            // DateUtils as abbreviated month and day.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // title already holds the non-empty item title here, so a space separates the text
                // from the uri in this branch.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            } else {
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Lower-cases the activity type, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Final step of every successful or fallback track-info lookup. It clears the running task and
     * the pending item so onSaveInstanceState stops persisting the request, then on the main
     * thread fills the track fields and swaps the progress dialog for the info dialog.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Because this runs from a handler post, the dialog swap happens after the
                    // current callback, including onPrepareDialog when it calls onTrackInfoLoaded
                    // directly, has returned.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String eol = System.getProperty("line.separator");
                    // The ShoutcastInfo.empty() object, compared by reference, marks a lookup with
                    // no stream data; in that case and for null only the item's title is shown and
                    // the stream section stays empty.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // A song title reported by the stream is placed under the item title after
                        // a blank line.
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Five lines: status (0 is offline, any other value online), current and
                        // unique listeners, peak, maximum and bitrate, each from a formatted
                        // string resource.
                        trackShoutcast =
                                (info.serverStatus == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online)) + eol +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections; only title, stream stats and description appear.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A fresh result starts the description at the top instead of at a scroll
                    // position left from an earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the bound service and the local playlist, then persists it under
     * REPEAT_MODE as the enum name in a shared preferences file. A null or empty msg, as the
     * options-menu paths pass, changes the mode without a toast; the indicator button passes a
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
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
                // commit writes synchronously, so the value is stored before the method returns.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shared by both permission flows: the click listener receives the pressed button constant,
     * and the cancel listener runs when the dialog is cancelled without a button and resets the
     * pending request.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).b(title).a(listener).b(listener).a(cancelListener).b().show();
    }

    /**
     * Second step of setting a track as a system sound. Type and position are stored first because
     * every later step is asynchronous. If storage permission is already granted the sound is set
     * at once; otherwise a rationale dialog or the system prompt appears, and the answer arrives
     * in onRequestPermissionsResult with the type as request code.
     */
    private void requestFilePermission(int permissionType, int trackPosition) {
        pendingPermissionType = permissionType;
        pendingTrackPosition = trackPosition;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform reports that it should be; its
            // positive button then starts the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field, not the parameter, because the listener
                                        // runs later; the value matches unless another request has
                                        // replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Podcast28558.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button abandon the
                                        // request.
                                        pendingPermissionType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // The permission type (1, 2 or 3) doubles as the request code, so
                // onRequestPermissionsResult can tell which sound type was asked for.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            }
        } else {
            // A type outside the three constants does nothing but still clears the pending request
            // below.
            switch (permissionType) {
                case PERMISSION_RINGTONE_TYPE:
                    setMediaAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_TYPE:
                    setMediaAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_TYPE:
                    setMediaAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * First step when the app may not modify system settings: a dialog explains the need, and its
     * positive button opens the system write-settings screen for this package. The answer returns
     * in onActivityResult with WRITE_SYSTEM_SETTINGS, which continues with requestFilePermission
     * using the stored type and position.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackPosition) {
        pendingPermissionType = permissionType;
        pendingTrackPosition = trackPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: scheme opens the settings screen directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app709825"));
                                startActivityForResult(intent, WRITE_SYSTEM_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Below API 23 the setting needs no runtime grant, so the check applies only from 23 up.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Last step: validates and hands the work to SetRingtoneService. Checks run in order: external
     * storage mounted, playlist present, valid position with an item, not a live stream, and for
     * ringtones a telephony-capable device. Each failure shows its own toast and starts nothing;
     * the service reports back through SetRingtoneReceiver.
     */
    private void setMediaAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mounted) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An out-of-range position leaves audioItem null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams are refused with a message naming the sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A device counts as a phone unless TelephonyManager is available and
                        // reports PHONE_TYPE_NONE; only ringtones need a phone, so notification
                        // and alarm sounds are allowed on any device.
                        boolean isSystemPhone = !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (isSystemPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist's folder and the sound type travel as intent
                            // extras.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_ITEM", audioItem);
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
     * Starts playback of one row. The local playlist index is moved first, so the cursor points at
     * the row even when nothing can play yet. With an item and a bound service the playlist is
     * handed over, a play intent carries the index and any stored resume position, and the service
     * is started and bound if needed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        // The item comes from the adapter, which refreshList gives the same playlist, so index and
        // item stay aligned.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            // Built from the service's own action and class, so the intent targets the bound
            // AudioService.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Resume positions are stored per uri in the cache service; a negative value adds
                // no SEEK_TO, and 0, as written by the Rewind action, restarts from the beginning.
                int startPosition = audioCacheService.getInt(audioItem.uri);
                if (startPosition >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", startPosition);
                }
            }
            // Starting the service as well as binding keeps playback running after onStop unbinds.
            startService(intent);
            trackTitleView = null;
            // Normally already bound since audioService is non-null; the guard covers a
            // disconnected service whose reference is still held.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Last status shown, kept so onSaveInstanceState can restore it after recreation.
     */
    private String statusText;

    private void showStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void showCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Called from CacheSyncTask in the background; false when the cache service is missing, the
     * uri is null or empty, or no file exists at the cache path.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * An AsyncTask runs only once, so each sync needs a new instance. The previous one is
     * cancelled, and the latest one is kept for onStop to cancel.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    // Brings the given playlist in line with the one the service is playing and hands it to the service.
    private void syncWithService(Playlist newPlaylist) {
        // Without a service or a new list nothing happens, and the caller's list stays local.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The same object already shares its position with the service, so no mapping is
                // needed.
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    // A different list returns before setPlaylist, leaving the service with what
                    // it is playing.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while its item still matches the
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: index 3 was playing and a refresh
                    // inserts a new episode at the top, so getItem(3) no longer matches and
                    // indexOf finds the track at 4.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePosition = newPlaylist.indexOf(currentItem);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    // -1 (item not found) leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The service's playback state is copied so the context menu, which reads
                // playlist.playbackState, matches what is actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, held this same object, or held the same
            // content, so the new list becomes the one the service plays.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Written by the stream lookup's onError callback and read on the main thread by isNewBadHtml;
     * volatile makes the write visible across threads. Saved under "LastBad7Html" across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * False for null and for the last stream uri whose status page failed with a non-connection
     * error, so onPrepareDialog skips the network for that uri and shows the item's own data.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Non-null while a track info lookup is wanted or running; saved in the bundle so onCreate
     * knows a lookup was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Managed dialog ids for showDialog and removeDialog: the finished info dialog and the
     * indeterminate progress dialog shown while loading.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28558_activity_title);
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
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. The outcome is read from canWriteSettings rather than
     * resultCode; if allowed and a request is pending, the chain continues with the storage
     * permission, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    requestFilePermission(pendingPermissionType, pendingTrackPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the playlist to the service and sends its current index (0
     * without a playlist); pause and stop go to the service; previous and next go to the service
     * only when it is playing this list, otherwise they just move the local cursor and redraw
     * rows.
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
                    // PLAYER_TYPE 2 matches the playerType value this screen sets on the service
                    // everywhere.
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // A service playing another list is left untouched; only this list's cursor moves.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each; no
                // playlist or a null mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Row actions from the context menu. onCreateEpisodeContextMenu adds entries with the group id
     * as the action and the item id as the row position, so both are decoded here; unknown groups
     * and NO_POSITION go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackPosition = item.getItemId();
        if (trackPosition != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: {
                    // The gate flags are checked again; a disabled action is still reported as
                    // handled so the superclass does not see it.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestFilePermission(PERMISSION_RINGTONE_TYPE, trackPosition);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_RINGTONE_TYPE, trackPosition);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestFilePermission(PERMISSION_NOTIFICATION_TYPE, trackPosition);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_NOTIFICATION_TYPE, trackPosition);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestFilePermission(PERMISSION_ALARM_TYPE, trackPosition);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ALARM_TYPE, trackPosition);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        // Share text describes the selected row, not what is playing; a missing
                        // playlist or item shows a toast and no share intent is started.
                        Intent intent = null;
                        if (playlist != null) {
                            String extraText;
                            AudioItem audioItem = playlist.getItem(trackPosition);
                            if (audioItem != null) {
                                extraText = buildNowPlayingText(audioItem);
                                // An empty text falls back to the name AnalyticsIds returns for
                                // themeColor.
                                if (extraText.length() == 0) {
                                    String analyticsId = AnalyticsIds.getName(this, themeColor);
                                    extraText = getString(R.string.listening_to, analyticsId);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                // The item is stored before showDialog because the progress dialog's
                // onPrepareDialog reads pendingTrackItem to start the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Show track info
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
                // Download and play, only for remote non-live items. With the cache service bound
                // it is called directly; otherwise an intent starts it. AUTOPLAY true makes the
                // resulting DOWNLOADED or ALREADY_IN_CACHE broadcast start playback in
                // AudioCacheServiceReceiver.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Same as download-and-play but with autoplay off, so the file is only cached.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling needs a bound cache service; without one the selection is consumed
                // without effect.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Stream and Play both go through playTrack with the row position.
                case 14: {
                    playTrack(trackPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 15: {
                    playTrack(trackPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                // Pause and Stop act only when the service is playing this list and the row is its
                // current track; the check is repeated because state may change while the menu is
                // open.
                case 16: {
                    boolean canPause = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackPosition);
                    if (canPause) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    boolean canStop = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackPosition);
                    if (canStop) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                // Rewind. For the current track of this list the service seeks to 0 and the stored
                // resume position is reset; for any other row only the stored position is reset,
                // which needs the cache service. Rows are redrawn only if something changed.
                // Example: row 2 not playing, cache bound: putInt(uri, 0), so a later playTrack(2)
                // sends SEEK_TO 0.
                case 18: {
                    boolean canRewind = audioService != null && playlist != null;
                    if (canRewind) {
                        boolean isMatch = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackPosition);
                        if (isMatch) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(trackPosition), 0);
                            }
                            canRewind = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(trackPosition), 0);
                                canRewind = true;
                            } else {
                                canRewind = false;
                            }
                        }
                        if (canRewind) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound; the DELETED broadcast then shows a toast if the uri
                // belongs to this list.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Returns the superclass result at once, bypassing the shared return below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the list, restores saved state, then picks the playlist source: wait for a manager
     * job already running, ask the manager to load the saved file, or build the list directly from
     * resource arrays. Audio routing, a banner ad and the display rotation come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28558_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never resize the RecyclerView itself, so it can skip a
        // full layout when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needTrackInfo = false;
        if (themeColor == -1) {
            themeColor = AnalyticsIds.getId(this);
        }
        // Restores what onSaveInstanceState wrote; the key names must match it exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was interrupted; here it only affects the max
            // age chosen below.
            needTrackInfo = pendingTrackItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The status text is shown again right away; showStatusText finds the view itself.
            if (statusText != null) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset on every creation; onServiceConnected and refreshList act on it only when it is
        // set.
        pendingAutoPlay = false;
        // A manager job still running is not restarted; its broadcast will deliver the list.
        // Expandability is recomputed only on a fresh start, since otherwise the bundle already
        // restored it.
        if (Podcast28558_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28558_track_types, R.array.Podcast28558_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the refresh spinner; a plain load does not.
            if (Podcast28558_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28558_track_types, R.array.Podcast28558_track_files);
            if (playlistExpandable) {
                // The PlaylistManager was not running, so start it now.
                needRefreshAction = true;
                // Asks the manager for the saved list with a max age of one day normally, and 0
                // while track info is shown or was being fetched.
                long maxAge = showingTrackInfo || needTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFromFile(maxAge);
            } else {
                // Non-expandable lists come straight from the resource arrays with no service
                // round trip, so the list appears immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast28558/podcast_playlist_709825_245803_28558";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Podcast28558_track_files,
                        R.array.Podcast28558_track_titles,
                        R.array.Podcast28558_track_descriptions,
                        R.array.Podcast28558_track_types);
                // Manual expansion, repeat off, and shuffle from getShuffleMode, which yields
                // SEQUENTIAL here because neither a playlist nor a service exists yet during
                // onCreate.
                loaded.expandMode = Playlist.ExpandMode.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.className = "com.mivorio.dev245803.app709825.Podcast28558_Episode";
                playlist = loaded.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog; their contents are
     * filled on each showing in onPrepareDialog. The info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both the button listener and the cancel listener clear showingTrackInfo, so a
                // dismissed dialog is no longer saved as showing.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                }).a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).b();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog so the next request
                // builds a fresh one; with no task running, cancel does nothing extra here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar or removed; refresh is kept only when needRefreshAction is
     * set, and its item is cached for showRefreshProgress. A spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels the lookup and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared so no later callback keeps a pending item for a destroyed screen.
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }
            // When the service is active, shares its now-playing text (unless it equals the
            // no_track string) plus the current item's uri; otherwise the local current item is
            // described by buildNowPlayingText. Empty text falls back to the AnalyticsIds name.
            case R.id.share: {
                String trackInfo = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            trackInfo = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != RecyclerView.NO_POSITION) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            trackInfo = buildNowPlayingText(currentItem);
                        }
                    }
                }
                if (trackInfo.length() == 0) {
                    String analyticsId = AnalyticsIds.getName(this, themeColor);
                    trackInfo = getString(R.string.listening_to, analyticsId);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Scroll position and state are saved first because refreshList scrolls back to
            // listIndex when the expanded list arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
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
            // Repeat choices from the menu change the mode silently (null message) and need a
            // playlist; without one the item falls through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Opens the episode screen for the playing track of this list. The playlist is shared
            // through the manager's static slot because only the index goes in the intent;
            // CLEAR_TOP brings back an episode screen already in the task instead of stacking
            // another.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isThisPlaylist && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast28558_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast28558_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
        }
        // Unhandled items, including both shuffle entries, go to the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the first fully visible row (0 if none), the playback state name and the current index
     * in this activity's private preferences; refreshList reads listIndex back to restore the
     * scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit is synchronous, so the values are stored before the caller continues.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll and playback position when the screen is left or
        // killed.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills or starts whichever dialog is about to show. For the info dialog each optional section
     * (artist, album, year, stream stats, description) shows its heading, rule and text only when
     * the text is non-empty and is GONE otherwise. For the progress dialog it starts the lookup
     * that ends in onTrackInfoLoaded.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleView.setText(trackTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View divider1;
                    View divider2;
                    TextView textView;
                    divider1 = trackInfoView.findViewById(R.id.artist_heading);
                    divider2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (divider1 != null) {
                            divider1.setVisibility(View.VISIBLE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider1 != null) {
                            divider1.setVisibility(View.GONE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    divider1 = trackInfoView.findViewById(R.id.album_heading);
                    divider2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (divider1 != null) {
                            divider1.setVisibility(View.VISIBLE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider1 != null) {
                            divider1.setVisibility(View.GONE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    divider1 = trackInfoView.findViewById(R.id.year_heading);
                    divider2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (divider1 != null) {
                            divider1.setVisibility(View.VISIBLE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider1 != null) {
                            divider1.setVisibility(View.GONE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    divider1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (divider1 != null) {
                            divider1.setVisibility(View.VISIBLE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider1 != null) {
                            divider1.setVisibility(View.GONE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    divider1 = trackInfoView.findViewById(R.id.description_heading);
                    divider2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (divider1 != null) {
                            divider1.setVisibility(View.VISIBLE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out the
                            // description text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider1 != null) {
                            divider1.setVisibility(View.GONE);
                        }
                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Lookup choice: live streams query the stream status page unless the uri failed
            // before; asset items read metadata from the packaged file; other items go through
            // DownloadInfoTask. A null item just removes the dialog.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A uri that already failed is not queried again and goes straight to empty
                    // info.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask.ExpandListener callback = new StreamInfoTask.ExpandListener() {
                            private void handleError() {
                                // The HTTP request failed,
                                // so just use the current data
                                onTrackInfoLoaded(audioItem, ShoutcastInfo.empty());
                            }

                            public void onCancelled() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(String message, int code) {
                                trackInfoTask = null;
                                // Connection errors are not remembered, so a later request can
                                // retry; other errors mark the uri so later requests skip the
                                // network.
                                if (code != StreamInfoTask.ERROR_CONNECTION) {
                                    lastBadHtml = audioItem.uri;
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            handleError();
                                        }
                                    });
                                }
                            }

                            // Success and error both end in onTrackInfoLoaded and show the info
                            // dialog; only cancellation closes without it.
                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo info) {
                                trackInfoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // StreamInfoTask parsed the status page; any other answer
                                            // comes as onError and the dialog shows the item's own data.
                                            onTrackInfoLoaded(audioItem, info);
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        // Stored before execute so the progress dialog's cancel listener can
                        // cancel it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        ShoutcastInfo cached = ShoutcastInfo.empty();
                        onTrackInfoLoaded(audioItem, cached);
                    }
                } else {
                    // For non-live items the callbacks mirror the stream case; every outcome
                    // except cancellation ends in onTrackInfoLoaded with no stream data.
                    pendingTrackItem = audioItem;
                    MetadataListener callback = new MetadataListener() {
                        private void handleError() {
                            // Reading the metadata failed,
                            // so just use the current data
                            onTrackInfoLoaded(audioItem, null);
                        }

                        public void onCancelled() {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        public void onError(IOException ioException) {
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        handleError();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onMetadataLoaded(TrackInfo trackInfo) {
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        onTrackInfoLoaded(audioItem, null);
                                    }
                                });
                            }
                        }
                    };
                    // Packaged assets are opened as file descriptors and read by ShoutcastTask.
                    if (audioItem.isAsset()) {
                        ShoutcastTask metadataLoader = new ShoutcastTask(callback);
                        trackInfoTask = metadataLoader;
                        try {
                            // The playlist folder prefixes the asset path when set: folder "audio"
                            // and uri "ep1.mp3" open "audio/ep1.mp3".
                            String path = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            // If openFd fails the lookup ends and the progress dialog is removed
                            // without showing info.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        DownloadInfoTask downloadInfoTask = new DownloadInfoTask(callback);
                        trackInfoTask = downloadInfoTask;
                        downloadInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With nothing to look up, the progress dialog is removed after this callback
                // returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Go-to-current-track is visible only when the service is playing this list and the list has a
     * current index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean visible = isThisPlaylist && currentTrack != -1;
                item.setVisible(visible);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 carry the sound type through the permission flow; 50 identifies the
     * write-settings activity result.
     */
    private static final int PERMISSION_RINGTONE_TYPE = 1;
    private static final int PERMISSION_NOTIFICATION_TYPE = 2;
    private static final int PERMISSION_ALARM_TYPE = 3;
    private static final int WRITE_SYSTEM_SETTINGS = 50;

    /**
     * The granted branch uses the stored position because the system result carries only the
     * request code. An empty grantResults, as when the request is interrupted, counts as denial.
     * The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM_TYPE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For expandable lists, coming back from the background checks the manager: EXPANDED triggers
     * a new expansion, SAVED reloads the file with a one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast28558_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework asked for a retained instance, which it does across a
        // configuration change; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the restore block in onCreate; every key written here is read there.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is written only while a lookup is wanted, so an absent key restores as
        // null.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the info dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers for the visible lifetime; onStop undoes
     * each step, and the null checks prevent double registration.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get stream mode
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the AudioService
        bindAudioService();
        // Binds with the START action and creates the service if needed; cacheConnection finishes
        // the setup.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
            // Every filter also lists CATEGORY_DEFAULT, so broadcasts carrying that category still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app709825.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Releases what onStart acquired, in order: save the list if it is manager-built, cancel the
     * sync, unbind the audio service, detach the adapter from the cache store, unbind the cache
     * service, unregister the receivers, drop cached views and hide the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so no second job is started for the
        // same file.
        if (playlistExpandable && !Podcast28558_PlaylistManager.isSavingOrExpanding(this)) {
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

        // The adapter lets go of the cache store before the service is unbound so rows stop
        // reading it.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore((CacheStore) null);
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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

        // These views are looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred spinner request, so startProgressWhenReady does not carry over.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarSwatchColor = titleColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts only while the service is playing this list, so broadcasts about another list leave
     * the screen unchanged. State changes redraw rows, position updates move the seek bar and time
     * label, and errors appear as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isThisPlaylist = isPlayingThisPlaylist();
            if (isThisPlaylist) {
                if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0 when absent.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                } else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        showStatusText(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Receives the two SetRingtoneService outcomes registered in onStart.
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
     * STATUS_CHANGE redraws rows; DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY plays the matching
     * track; DELETED shows a toast when the uri is in this list; LOADED for this screen's cache
     * file resyncs; ERROR shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        // The download is matched to a row by uri; a uri not in this list is
                        // ignored.
                        trackIndex = playlist.indexOfUri(downloadUri);
                    }
                    if (trackIndex != -1) {
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                            }
                            // The play action is spelled out because audioService may be null
                            // here; the service is started with the index and then bound so the
                            // screen follows playback.
                            Intent playIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, Podcast28558.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(deletedUri) != -1) {
                        Toast.makeText(Podcast28558.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                // Loads of other screens' cache files are ignored.
                if (filename != null && filename.equals("Podcast28558_cache.dat")) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast28558.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * True only when both are present and the service's list is the same list as ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the manager service to load the saved list file if not older than maxAge milliseconds;
     * it answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.action.LOAD", null, this, Podcast28558_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28558_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.action.SAVE", null, this, Podcast28558_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28558_playlist.json");
        // The list travels through the manager's static slot rather than the intent, so it is set
        // before startService.
        Podcast28558_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Precedence: the shown playlist, then the bound service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Asks the manager to build the list from the four resource arrays and save it. A template
     * with id, modes and episode class name goes into the manager's static slot first, and the
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28558_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast28558/podcast_playlist_709825_245803_28558";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev245803.app709825.Podcast28558_Episode";
        Podcast28558_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28558_track_files);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28558_track_titles);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28558_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28558_track_types);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28558_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use with this activity as click and menu listener; later calls
     * swap in the current playlist and, when bound, the cache store. Then it scrolls to the saved
     * row and handles a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PodcastListAdapter adapter = new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28558);
                recyclerView.setAdapter(adapter);
            } else {
                PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex comes from savePlaylistState; 0 when never saved.
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (pendingAutoPlay) {
                if (playlist != null && audioService != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Autoplay does not interrupt: it starts only when the service is stopped, or
                    // paused on another list.
                    if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                        playTrack(0);
                    }
                    // Cleared only when both playlist and service exist; otherwise
                    // onServiceConnected picks it up.
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Without the menu item yet, only the request is remembered; onCreateOptionsMenu starts the
     * spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binds once; PLAYER_TYPE 2 matches every play request here, and audioConnection completes the
     * setup.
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
     * Opens the episode screen for the row after an interstitial; the playlist is shared through
     * the manager's static slot because the intent carries only the index. Negative positions are
     * ignored.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast28558_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast28558_PlaylistManager.setCurrentPlaylist(playlist);
            AdHelper.showInterstitial(this, new DeferredIntentLaunch(this, intent));
        }
    }

    /**
     * Entries use the group id as the action and the row position as the item id, which
     * onContextItemSelected decodes. All playback and cache entries need the bound cache service;
     * share depends only on shareEnabled.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote, non-local and not yet cached items get download, cancel, stream and
                // transport entries; local or cached items take the else branch with play and
                // delete.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
                        && !audioCacheService.isCached(audioItem.uri)) {
                    if (downloadEnabled) {
                        String uri = audioItem.uri;
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getType(uri);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing; download-and-play is also hidden while it
                            // streams.
                            canDownload = state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getType(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = audioItem.uri;
                    boolean isDownloading = audioCacheService != null
                            && audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    uri = audioItem.uri;
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getType(uri);
                        // Stream is offered unless the item is streaming, downloading, downloaded
                        // or playing.
                        canStream = state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    boolean isMatch = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Pause while playing, Stop while playing or paused, and Rewind for the
                    // current track once its position is past 0, or for another row once its
                    // stored resume position is past 0.
                    if (isMatch && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isMatch && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isMatch = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // The state comes from the playlist, which syncWithService copies from the
                    // service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isMatch || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isMatch) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getInt(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds the item.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives manager results. Loaded and expanded lists replace the shown list with repeat OFF
     * and the previous shuffle mode, are aligned with the service and redrawn; a failed load falls
     * back to expansion; an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares with the old list; true
                // when the service has no list or plays ours.
                boolean isThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while the old list is still in place, so its shuffle mode carries over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast28558_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    // A loaded list is saved back through the manager; the expanded branch skips
                    // this because SAVE_AFTER_EXPANDING already asked for a save.
                    savePlaylist();
                    // When the service was idle or on the old list, it is given the new one here.
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast28558_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev245803.app709825.Podcast28558.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles each row's cache entry with the files and the player in the background and
     * reports whether anything changed. Playlist and service are read once at the start,
     * audioCacheService is read live, and both loops stop early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            final Playlist playlist = Podcast28558.this.playlist;
            final AudioService audioService = Podcast28558.this.audioService;
            boolean dirty = false;
            if (playlist != null && audioCacheService != null) {
                // Both switches are read from NetworkPolicy once per pass.
                boolean verifyFiles = NetworkPolicy.canVerifyDownloads();
                boolean autoDownload = NetworkPolicy.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Rows count as current only when the service is playing this list.
                    AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentItem);
                            // Only items the cache already knows are checked for file and state.
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Clear Downloaded status from the cache item
                                // if the file is not found.
                                if (cacheItem.downloaded) {
                                    // The downloaded flag survives only when verification is
                                    // allowed and the file exists; otherwise it is cleared.
                                    boolean exists = verifyFiles && cachedFileExists(uri);
                                    if (!exists) {
                                        audioCacheService.putBoolean(uri, false);
                                        dirty = true;
                                    }
                                }
                                // If automatic download is enabled,
                                // start downloads for all queued items.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Only remote, non-live queued items are started.
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any row that is not the
                                    // current track is reset to STOPPED.
                                    if (!isThisPlaylist || !isCurrentTrack) {
                                        audioCacheService.putType(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // Show Playing/Streaming/Paused status for the current track.
                            if (isThisPlaylist && isCurrentTrack) {
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; a stopped player leaves its mark as is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.putType(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        audioCacheService.putType(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.putType(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs.
                    int size = playlist.size();
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Clear Downloaded status from the cache item
                            // if the file is not found.
                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(verifyFiles && cachedFileExists(uri))) {
                                audioCacheService.putBoolean(uri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService audioCacheService = Podcast28558.this.audioCacheService;
                }
            }
            // True when any cache entry was written, which decides whether onPostExecute redraws.
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only after an uncancelled pass that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            // Notify adapter
            if (!isCancelled() && changed.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
