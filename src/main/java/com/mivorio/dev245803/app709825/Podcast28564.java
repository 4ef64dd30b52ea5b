/*
 * Runs a podcast episode list. It gets a Playlist either by building it from resource arrays or by
 * asking Podcast28564_PlaylistManager, shows it through PodcastListAdapter, and turns taps and
 * context-menu choices into start intents or direct calls on AudioService and AudioCacheService.
 * onStart binds both services and registers four broadcast receivers, and onStop reverses all of
 * it, so either service reference may be null at any point. Playlists coming from the manager
 * travel through its static current-playlist slot, and a broadcast announces them. CacheStatusTask
 * runs in the background and brings each episode's cache state into line with the player and the
 * files on disk.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import java.util.Date;

public class Podcast28564 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.EpisodeMenuListener {
    /**
     * Gates the download and download-and-play entries (groups 12 and 11) that
     * onCreateEpisodeContextMenu adds for remote, uncached, non-live episodes. It is static, so
     * the value is shared by every instance of this screen rather than saved per instance.
     */
    private static boolean showDownloadItems = false;
    /**
     * One checker shared by all instances. isParentReachable asks it whether a parent screen can
     * be reached, passing this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop. The null checks there keep a second onStart from registering the
     * same receiver twice and keep onStop from unregistering one that was never registered.
     */
    private PlaylistManagerReceiver     playlistReceiver;
    private AudioCacheServiceReceiver   cacheReceiver;
    private AudioServiceReceiver        audioReceiver;
    private SetRingtoneReceiver         ringtoneReceiver;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item captured in onCreateOptionsMenu. It is null before the menu exists or
     * when refresh was removed from it, and in that case showRefreshAction only records
     * startProgressWhenReady so the progress can start once the menu is built.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress was requested while refreshItem was still null. onCreateOptionsMenu
     * consumes it through showRefreshAction, and it survives recreation through the
     * "StartProgressWhenActionReady" key.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It follows playlistExpandable,
     * so only playlists that the manager can re-expand show a refresh action.
     */
    private boolean needRefreshAction;
    /**
     * True when the track list comes from the playlist manager (load, save and expand through
     * intents) rather than being built directly from resource arrays. onRestart, onStop and
     * onCreate branch on it.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;

    /**
     * The list shown on screen. Broadcasts from the playlist manager can replace it, and the audio
     * connection can replace it with the service's own instance when the two lists are the same.
     */
    private Playlist        playlist;

    /**
     * Carries a ringtone request across the asynchronous permission steps: type 1, 2 or 3
     * (ringtone, notification, alarm, matching the context-menu groups and the permission request
     * codes) and the track index. A value of -1 means nothing is pending. These fields live only
     * in memory and are not written to the saved instance state.
     */
    private int             pendingRequestType      =   -1;
    private int             pendingRequestItem      =   -1;

    // Audio service-related
    private AudioService        audioService;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType          playerMode              = PlayerType.STREAM;
    /**
     * audioBindRequested is set before bindService runs so that repeated onStart or playTrack
     * calls don't bind a second time while the connection is still pending. onStop unbinds when
     * either flag is set, because a bind that is still pending has to be released too.
     */
    private boolean             audioBound              = false;
    private boolean             audioBindRequested      = false;

    // Audio cache-related
    private boolean             cacheBound              = false;
    /**
     * Same pattern as the audio flags: it is raised before bindService and cleared with cacheBound
     * in onStop.
     */
    private boolean             cacheBindRequested      = false;
    private AudioCacheService   cacheService;
    private CacheStore          cacheIndex;

    // Transient state information
    private TextView            titleView;
    private TextView            currentTimeView;
    private SeekBar             seekBar;
    private int                 lastSeekOffset          = 0xdfffffff;
    private int                 lastSeekFlags           = 0xdfffffff;

    // Preferences
    private boolean ringtoneGroupEnabled = false;
    private boolean notificationGroupEnabled = false;
    private boolean alarmGroupEnabled = false;
    /**
     * Gates the share entry (group 4) in the episode context menu and its handling in
     * onContextItemSelected.
     */
    private boolean shareEnabled = false;
    /**
     * When true, the toolbar share item is forced to show as an action with its icon. Otherwise
     * onCreateOptionsMenu removes the item.
     */
    private boolean shareActionShown = false;

    private boolean retainingInstance;
    /**
     * One Toast is kept and reused, so quick repeat-mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * -1 means not fetched yet. onCreate fills it once from AnalyticsIds.getId, and the share
     * paths pass it to AnalyticsIds.getName to build their fallback text.
     */
    private int accentColor = -1;
    /**
     * Updated only when onToolbarSwatchReady delivers a colour other than -1.
     */
    private int toolbarColor;

    /**
     * Blink phase for the time label. True means the next blink tick shows the label.
     */
    private boolean blinkVisible = false;

    // Track info dialog-related
    boolean showingTrackInfo;
    /**
     * The inflated content of dialog 2. It is kept so that onPrepareDialog can fill in its text
     * views and onSaveInstanceState can read the scroll offset. It is null until dialog 2 has been
     * created once.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it only while the dialog is
     * showing, and onPrepareDialog restores it by posting a scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The info fields survive recreation through their own saved-state keys. A field that is null
     * or empty hides its heading, divider line and text in dialog 2. The title is the exception:
     * it falls back to the "no title" string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, so onCreate can see that
     * a fetch was in progress and then asks for a forced playlist reload instead of accepting a
     * saved copy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy both cancel it,
     * and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTrackTask;

    // We remember the URL of the last bad not-quite-html shoutcast page
    volatile String lastBadHtml;

    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread. Fetch callbacks go through it before they touch dialogs or views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Only the most recent status pass is kept here. startCacheStatusTask cancels the previous
     * one, and onStop cancels this one.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Last text shown in the title view. It is saved under "StatusText" and shown again in
     * onCreate.
     */
    private String statusText;

    /**
     * The display rotation read in onCreate. It stays -1 when no default display is available.
     */
    private int displayRotation = -1;

    // The blinker callback for the current time display
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        // Each tick shows the label when blinkVisible is true and hides it otherwise, then flips
        // the flag, so successive ticks alternate. When there is no time view, nothing changes,
        // not even the flag, so the phase resumes where it was.
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    // Make sure it's actually visible
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    // Make it invisible without changing its layout position
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flip our state
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's playback position into the seek bar and the time label. It does nothing
     * while the service or the seek bar is null. A position of -1 is passed to the seek bar
     * unchanged but shown as "0:00". The runnable posts itself again every 1000 ms only while the
     * service reports playing, so it stops on its own after a pause or stop and has to be posted
     * again to resume.
     */
    private Runnable progressRunner = new Runnable() {
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();

                    if(pos != -1) {
                        seekBar.setProgress(pos);

                        if(currentTimeView == null) {
                            // The label is looked up lazily the first time it is needed, and the
                            // result is cached in the field for later ticks.
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                        if(currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);

                        if(currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                        if(currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the repeat to that view's message
                        // queue. Once seekBar is set to null in onStop, the next tick skips the
                        // whole update and does not repost.
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28564_activity_title);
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
     * Builds the share sentence for one track. When the title is present, album, artist and date
     * follow in parentheses, joined by commas and in that order, and then a space and the URI.
     * When the title is missing, only the URI is used, or an empty string if there is no URI.
     * Example: title "Intro", artist "Host", no album and no year gives "Intro (Host) " plus the
     * URI. The result always goes through R.string.listening_to, so even a null track gives that
     * template with an empty argument.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        
        if (track != null) {
            String trackTitle = track.title;
            
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    
                    if (hasAlbum) {
                        trackTitle += album;
                        
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        
                        if (hasYear) {
                            // DateParser.parse turns the raw date string into a Date. The output
                            // shows only the date, with month and weekday names abbreviated,
                            // following the device locale.
                            Date date = DateParser.parse(year);
                            long millis = date.getTime();
                            trackTitle += ", " + DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            long millis = date.getTime();
                            trackTitle += ", " + DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        long millis = date.getTime();
                        trackTitle += DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    
                    trackTitle += ")";
                }

                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }

                // Appended after the space added above, so the title part and the URI stay
                // separated.
                nowPlaying = trackTitle + track.uri;
            } else {
                String filename = track.uri;
                
                if (filename != null && filename.length() > 0) {
                    nowPlaying = track.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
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
        // -1 means no colour could be taken from the swatch, so the colour already stored is kept.
        if (rgb != -1) {
            toolbarColor = rgb;
        }
    }

    /**
     * On API 23 (M) and later, writing system settings needs a grant the user gives on a settings
     * screen. Earlier versions grant it at install, so the answer there is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of the ringtone flow when settings can't be written. It stores the request, then
     * asks for confirmation. The positive button opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles by going on to
     * requestFilePermission. Any other button, or cancelling the dialog, clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingRequestItem = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app709825"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * Second step of the ringtone flow. If storage writing is already granted, the ringtone is set
     * right away and the pending request is cleared. Otherwise the platform permission request
     * uses requestType (1 to 3) as its request code, so onRequestPermissionsResult can map the
     * answer back, and pendingRequestItem holds the track until then. When the platform says a
     * rationale should be shown, a confirm dialog comes first, and declining it clears the pending
     * request.
     */
    private void requestFilePermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingRequestItem = itemId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast28564.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                // Request types map to ringtone kinds: 1 is TYPE_RINGTONE, 2 is TYPE_NOTIFICATION
                // and 3 is TYPE_ALARM. These are the same values as the context-menu groups that
                // start the flow.
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Completes the storage step of the ringtone flow. Codes 1 to 3 set the matching ringtone kind
     * for pendingRequestItem only when the first result is a grant. An empty result array, which
     * comes from a cancelled request, counts as a refusal. Other codes go to the superclass. The
     * pending request is cleared in every case, including delegated codes, so a stale request
     * cannot be applied later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is still pending, the flow goes on to the storage permission. If writing is still
     * not allowed, the request is dropped. Other codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result from settings permissions dialog
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) {
                    requestFilePermission(pendingRequestType, pendingRequestItem);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and sends a play
     * intent for the playlist's current index, or index 0 when there is no playlist. Pause and
     * stop need a bound service and do nothing otherwise. Previous and next go to the service only
     * when it holds an equal playlist. Otherwise they move this playlist's index locally and
     * redraw the list. The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
     * OFF, with a toast for each step.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    // This is the same player type value that is sent as the PLAYER_TYPE extra.
                    // Every path in this screen that hands a playlist to the service also sets
                    // this value.
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;

                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying only checks that the service holds an equal playlist, so a
                // paused or stopped service that holds this list still receives the previous and
                // next intents.
                if(isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if(isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlayMode();

                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the mode is treated as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative indices are ignored. The playlist goes to the episode screen through the manager's
     * static slot. CLEAR_TOP reuses an existing episode screen in the task. The intent goes to
     * AdHelper wrapped in DeferredIntentLaunch rather than being started here.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent trackIntent = new Intent(this, Podcast28564_Episode.class);
            trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            trackIntent.putExtra("TRACK_INDEX", trackIndex);

            Podcast28564_PlaylistManager.setCurrentPlaylist(playlist);
            AdHelper.showInterstitial(this, new DeferredIntentLaunch(this, trackIntent));
        }
    }

    /**
     * Builds the long-press menu for one episode. Each entry's group id says which action it is,
     * and its item id carries the track index, which onContextItemSelected reads back. Remote,
     * non-live episodes that are not cached get cache-driven entries based on cacheService state.
     * Every other episode gets play, pause and stop entries driven by playlist.playbackState. When
     * the cache service is unbound, only share can appear. An invalid index, or a missing
     * playlist, adds nothing.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // This branch covers only remote, non-live episodes that are not in the cache.
                // Local files, live streams and cached episodes go to the else branch below.
                if (item != null && item.isRemote() && !item.type.isLiveStream() && !cacheService.isCached(item.uri)) {
                    // Remote track that isn't in the cache yet
                    if (showDownloadItems) {
                        boolean canDownload = false;

                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getType(item.uri);
                            // Downloading is offered unless the cache already has the item queued,
                            // downloading, downloaded or playing. Download-and-play is also hidden
                            // while the item is streaming.
                            canDownload = state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING;
                        }

                        if (canDownload) {
                            if (cacheService.getType(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService != null && cacheService.getType(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;

                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getType(item.uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing. A queued item can therefore be both downloaded
                        // and streamed from this menu.
                        canStream = state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }

                    if (canStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    boolean currentTrack = false;

                    // The track counts as current only when the service holds an equal playlist
                    // and this index is the playlist's current one. currentTrack can therefore be
                    // true only when audioService was non-null, and the calls below rely on that.
                    if ((audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex)) {
                        currentTrack = true;
                    }

                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // The current track can be rewound when the service reports a position past 0.
                    // Any other track can be rewound when the cache stores a value above 0 for its
                    // URI, which is the value playTrack later passes as SEEK_TO.
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getInt(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean currentTrack = false;

                    if ((audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex)) {
                        currentTrack = true;
                    }

                    // These entries follow the playlist's own playback state, not the service's
                    // flags, unlike the remote branch above.
                    AudioService.PlaybackState trackState = playlist.playbackState;

                    // Play is offered for every track except the current one while it is playing.
                    // So a paused or preparing current track still gets Play.
                    if (!currentTrack || trackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (currentTrack) {
                        if (trackState == AudioService.PlaybackState.Playing ||
                                trackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (trackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getInt(item.uri) > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only when the cache holds the file. With the branch
                    // condition, that means cached episodes, or local or live items that the cache
                    // happens to contain.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if(shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateEpisodeContextMenu and uses the item id as the
     * track index. An item id of -1 goes straight to the superclass. Groups 1 to 3 start the
     * ringtone flow: the write-settings grant first, then the storage grant. They are still marked
     * handled when their preference flag is off. Unknown groups are left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    if(ringtoneGroupEnabled) {
                        if(canWriteSettings()) {
                            // When settings can already be written, the flow skips straight to the
                            // storage permission. Otherwise onActivityResult resumes it after the
                            // settings screen.
                            requestFilePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                    handled = true;
                    break;

                case 2:
                    if(notificationGroupEnabled) {
                        if(canWriteSettings()) {
                            requestFilePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                    handled = true;
                    break;

                case 3:
                    if(alarmGroupEnabled) {
                        if(canWriteSettings()) {
                            requestFilePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    handled = true;
                    break;

                case 4:
                    handled = true;

                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);

                            if (track != null) {
                                String shareText = buildNowPlayingText(track);

                                // Fallback share text built from the name that AnalyticsIds
                                // returns for accentColor.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AnalyticsIds.getName(this, accentColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                // Stores the chosen item and shows the progress dialog. onPrepareDialog for id 3
                // then picks and starts the matching info fetch.
                case 6:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            boolean isHttpShoutcast = selectedItem.type.isLiveStream();

                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 11:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise a DOWNLOAD intent with the URI and AUTOPLAY true
                                // starts the service. Either way, the DOWNLOADED broadcast handled
                                // in AudioCacheServiceReceiver then starts playback, because
                                // autoplay was requested.
                                cacheService.startDownload(selectedItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;

                case 12:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Same as the group above, but without autoplay, so the finished
                                // download is not played automatically.
                                cacheService.startDownload(selectedItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    handled = true;
                    break;

                case 13:
                    if(playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    handled = true;
                    break;

                case 14:
                    // Streaming and plain play share playTrack. The cache service decides
                    // elsewhere whether the audio comes from a cached file or the network.
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case 15:
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case 16:
                    // Pause is sent only when the menu's track is still the service's current
                    // track of an equal playlist. A menu opened earlier therefore cannot pause a
                    // different track.
                    if ((audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    handled = true;
                    break;

                case 17:
                    // Make sure they're talking about what's playing
                    if ((audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    handled = true;
                    break;

                case 18:
                    // For the current track the service seeks to 0 and the stored resume position
                    // is reset. For any other track only the stored position is reset, so the next
                    // playTrack passes SEEK_TO 0. The list is redrawn only if one of these
                    // happened.
                    if ((audioService != null && playlist != null)) {
                        boolean rewound = false;

                        if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.putInt(playlist.getUri(trackIndex), 0);
                            }

                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.getUri(trackIndex), 0);

                            rewound = true;
                        }

                        if (rewound) {
                            // Force an update
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;

                case 19:
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        if (selectedItem != null) {
                            if (cacheService != null) {
                                // With the cache service unbound, a DELETE intent starts it with
                                // the URI instead. The DELETED broadcast later shows a toast when
                                // that URI belongs to this playlist.
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }

                    handled = true;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Sets up the list view, restores the saved dialog and progress state, then chooses where the
     * playlist comes from. If the manager is idle, an expandable playlist is requested from it and
     * a non-expandable one is built synchronously from resource arrays. If the manager is busy,
     * only the flags are settled and progress is shown while it expands. Services are not bound
     * here; that happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up our toolbar
        setToolbarTitle(R.string.Podcast28564_activity_title);

        // Bind the list view
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // The accent id is fetched only once per instance.
        if (accentColor == -1) {
            accentColor = AnalyticsIds.getId(this);
        }

        boolean restoringAudioInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a fetch that was still running or a dialog that was open counts as track info
            // being restored.
            restoringAudioInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;

        if (!Podcast28564_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist can be expanded is decided from the track type and file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28564_track_types, R.array.Podcast28564_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                if (!showingTrackInfo && !restoringAudioInfo) {
                    // 86400000 ms is 24 hours. It is passed as the maximum age of the saved
                    // playlist copy, so a copy saved less than a day earlier qualifies for
                    // loading.
                    loadPlaylist(86400000L);
                } else {
                    // Force a reload after we've got the track info
                    loadPlaylist(0);
                }
            } else {
                // Create the expander and set its name
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This is the same id that refreshPlaylistFromResources gives its expander, so
                // both ways of building the list use one name.
                expander.id = "Podcast28564/podcast_playlist_709825_245803_28564";

                // Fill in the tracks from the resource arrays
                expander = expander.fromResources(this,
                        R.array.Podcast28564_track_files,
                        R.array.Podcast28564_track_titles,
                        R.array.Podcast28564_track_descriptions,
                        R.array.Podcast28564_track_types);

                // Set up for advancing tracks
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getPlayMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The expander records the episode activity's class name.
                expander.className = "com.mivorio.dev245803.app709825.Podcast28564_Episode";

                // Built before any service is bound. setupTrackList therefore creates the adapter
                // with a null cache store, and the cache connection supplies the store later.
                playlist = expander.build();

                // UI initialization stuff
                setupTrackList();
            }
        } else {
            // Only on a fresh start. After recreation the saved state has already restored these
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28564_track_types, R.array.Podcast28564_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The playlist may still be expanding, so if it is, show progress
            if(Podcast28564_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }
    }

    /**
     * Id 2 inflates the info layout once, keeps it in trackInfoView, and clears showingTrackInfo
     * on a click or cancel so a dismissed dialog is not restored after recreation. Id 3 is an
     * indeterminate progress dialog. Cancelling it stops the fetch and removes the cached dialog,
     * so the next showDialog(3) builds a fresh one. The dialog framework calls this once per id
     * and calls onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /**
     * The share item is forced to show as an action when shareActionShown is set and is removed
     * otherwise. The refresh item is kept only when needRefreshAction is set. If progress was
     * requested before the menu existed, it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);

            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Applies the progress request recorded while refreshItem was still null.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns true for items handled here and falls back to the superclass otherwise. The shuffle
     * and repeat entries return false when they have nothing to act on. Sharing prefers the
     * service's now-playing text plus its current item's URI. It falls back to the playlist's
     * current track, and finally to the app name template.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefIntent);
                break;

            case R.id.share: {
                String nowPlaying = "";
                if(audioService != null && audioService.isActive()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null) {
                        // The service's "no track" placeholder is treated like empty text, so it
                        // never appears in the share message.
                        if (playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, playingTitle);
                        }
                    }

                    AudioItem uri = audioService.getCurrentItem();
                    if (uri != null) {
                        // A space separates the now-playing sentence from the URI. When there is
                        // no sentence, the URI is shared alone.
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += uri.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AnalyticsIds.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
            } break;

            case R.id.stop: {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } break;

            case R.id.refresh: {
                // The scroll position is saved first, so setupTrackList can restore it when the
                // expanded playlist arrives.
                savePosition();
                
                refreshPlaylistFromResources();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                done = false;
            } break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                done = false;
            } break;

            // A null status means no toast. Without a playlist the item counts as unhandled and
            // goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    done = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    done = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    done = false;
                }

                break;

            // Opens the episode screen for the track the service is on, and only when the service
            // holds an equal playlist. Unlike onEpisodeClick, it starts the activity directly
            // without an interstitial.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    int trackNum = playlist.getCurrentIndex();

                    if (playing && trackNum != -1) {
                        Intent trackIntent = new Intent(this, Podcast28564_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", trackNum);

                        Podcast28564_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(trackIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;

            default:
                done = false;
        }

        return done || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position, playback state and current index every time the screen
        // leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2: every section hides its heading, divider and text when its value is null or empty,
     * so empty sections take no space. Dialog 3: the fetch is chosen by item type. A live stream
     * uses StreamInfoTask, an asset uses ShoutcastTask, and any other item uses DownloadInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fill the result information into the already created dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    // An empty or missing title is never hidden. It shows the "track has no title"
                    // string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Force the scroll view to keep our saved location
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted, so it runs after the newly set description has
                        // been laid out. Scrolling before that could be limited to the old content
                        // height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Captured as final, so the asynchronous callbacks below report against this item even
            // after pendingTrackItem changes.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI that failed the last time is not fetched again. Its dialog opens at
                    // once with empty server info.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.ExpandListener callback = new StreamInfoTask.ExpandListener() {
                            public void onShoutcastInfo(ShoutcastInfo ret) {
                                showTrackInfo(item, ret);
                            }

                            public void onError(String message, int code) {
                                // Connection errors are not remembered, so that stream is tried
                                // again next time. Any other error marks the URI, and isNewBadHtml
                                // then skips it.
                                if (code != StreamInfoTask.ERROR_CONNECTION) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTrackTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    MetadataListener callback = new MetadataListener() {
                        public void onMetadataLoaded(TrackInfo ret) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };

                    if (item.isAsset()) {
                        // Local asset: read its metadata directly
                        ShoutcastTask metadataLoader = new ShoutcastTask(callback);
                        pendingTrackTask = metadataLoader;

                        try {
                            AudioItem audioItem = item;
                            String filename = audioItem.uri;
                            // Assets are opened relative to the playlist folder when one is set.
                            // For example, folder "audio" and URI "ep1.mp3" become
                            // "audio/ep1.mp3".
                            String audioFolder = playlist.folder;

                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }

                            AssetManager mgr = getAssets();
                            AssetFileDescriptor assetFile = mgr.openFd(filename);

                            metadataLoader.execute(assetFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote file: download its metadata
                        DownloadInfoTask downloadInfoLoader = new DownloadInfoTask(callback);
                        pendingTrackTask = downloadInfoLoader;
                        downloadInfoLoader.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, for example after recreation without a pending item, the
                // progress dialog is removed. The removal is posted, so it runs after the current
                // showDialog call has finished.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The "go to current track" item is visible only when the service holds an equal playlist and
     * that playlist has a current index, which mirrors the check in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if(item != null) {
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                int trackNum = playlist.getCurrentIndex();

                item.setVisible(!playing || trackNum == -1 ? false : true);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are affected. When the manager status is EXPANDED, the list is
     * expanded again from resources. When it is SAVED, the saved copy is loaded with the same
     * 24-hour maximum age as onCreate. Any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Podcast28564_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror the reads in onCreate, including the "LastBad7Html" spelling, and a key must
     * match on both sides to survive recreation. The scroll offset is read from the live view only
     * while the info dialog is showing. Otherwise the stored value is not written and restores as
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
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

    /**
     * Loads the play mode, binds the audio and cache services, and registers the four receivers
     * for cache, audio, ringtone and playlist-manager broadcasts. Each step checks its own flag or
     * field first, so an onStart that follows another without an onStop in between does not bind
     * or register twice. Everything here is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Load preferences
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // Bind our audio cache service
        if(!cacheBound && !cacheBindRequested) {
            // The flag is raised before binding, so a second call while the connection is pending
            // skips this block.
            cacheBindRequested = true;

            Intent cacheIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Register a broadcast receiver for audio events
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app709825.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in a fixed order. It saves the playlist, cancels the status pass, unbinds audio,
     * detaches the cache store from the adapter before unbinding the cache so rows stop reading
     * from it, unregisters the receivers, drops the title and seek-bar views, and ends the refresh
     * progress. audioService itself is not cleared here; onDestroy does that.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist state unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Podcast28564_PlaylistManager.isSavingOrExpanding(this)) {
            // The manager is asked to save only when it is not already saving or expanding, so two
            // writes of the same file are not started at once.
            savePlaylistState();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter is cast to PodcastListAdapter here, so the list must always hold that
        // adapter type.
        PodcastListAdapter adapter = (PodcastListAdapter)trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore((CacheStore) null);
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Discard any UI references
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Runs when the audio service connects. If the service has no playlist or an empty one, it
     * gets this screen's list. If it already holds an equal list, the screen adopts the service's
     * instance, so changes the service makes are visible to the adapter. After that the cache
     * status is checked again, track 0 is played if needsRefresh is set, and the options menu is
     * rebuilt, because the goto item depends on the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else {
                    // See if the service and UI have exactly the same playlist
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Both sides now point to one Playlist object, and the adapter is switched
                        // to it too.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                startCacheStatusTask();

                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared. audioService keeps its last reference, so later code
        // sees a non-null service until onDestroy.
        public void onServiceDisconnected(ComponentName cn) {
            audioBound = false;
        }
    };
    
    /**
     * Runs when the cache service connects. It selects this screen's cache file, turns on cache
     * use in the audio service if that service holds an equal playlist, gives the cache to the
     * adapter as its store, and starts a status pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // The same file name is checked in the LOADED broadcast, which restarts the status
            // pass once this cache has finished loading.
            cacheService.selectCache("Podcast28564_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }

            PodcastListAdapter adapter = (PodcastListAdapter)trackList.getAdapter();

            if (adapter != null) {
                adapter.setCacheStore(cacheService);
            }

            startCacheStatusTask();
        }

        // Drops the adapter's cache store and the cache index. cacheService keeps its last
        // reference.
        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            cacheIndex = null;

            PodcastListAdapter adapter = (PodcastListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore((CacheStore)null);
            }
        }
    };

    /**
     * Each call cancels the previous pass and starts a fresh one. cacheStatusTask keeps only the
     * latest one, and that is the one onStop cancels.
     */
    private void startCacheStatusTask() {
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }
    
    /**
     * Binds the audio service with the START action and the player type extra. The bind is skipped
     * when one is already active or requested, so other callers can use this to make sure the
     * screen is bound.
     */
    private void startAudioService() {
        if(!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            // Make a service start Intent
            Intent startIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);

            // Bind our service
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles the cache with the player and the disk in the background. It returns true when it
     * changed any cache entry, and onPostExecute then redraws the list. With a bound audio service
     * it also fixes up playback states. Without one it only checks the downloaded flags.
     */
    private final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // The playlist and service are read once at the start, so a swap on the main thread
            // during the pass cannot mix two lists. cacheService is still read from the outer
            // field on each use.
            final Playlist playlist = Podcast28564.this.playlist;
            final AudioService audioService = Podcast28564.this.audioService;
            boolean updated = false;

            if (playlist != null && cacheService != null) {
                boolean allowDownloads = NetworkPolicy.canVerifyDownloads();
                boolean autoDownloadNewEpisodes = NetworkPolicy.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, the current-track comparison is
                    // made against AudioItem.empty() instead of the service's item.
                    AudioItem currentPlayingTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();

                    // isCancelled is checked before every item, so a cancel from
                    // startCacheStatusTask or onStop ends the loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentTrack = item.matches(currentPlayingTrack);

                            if (cacheService.contains(filename)) {
                                // A downloaded flag is cleared when
                                // NetworkPolicy.canVerifyDownloads() is false or the file is
                                // missing from disk, so the cache stops reporting that copy as
                                // downloaded.
                                CacheItem cacheItem = cacheService.getItem(filename);
                                String key = filename;

                                // See if the cache says this file is cached, even though the file isn't there
                                if (cacheItem.downloaded && !(allowDownloads && isCachedFileOnDisk(key))) {
                                    // Remove the cached flag
                                    cacheService.putBoolean(key, false);
                                    updated = true;
                                }

                                // The cache knows about this cache file; remember its state
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading automatically when auto-download
                                // is enabled, but only for remote, non-live ones. A PLAYING or
                                // STREAMING state on anything other than the track actually
                                // playing is reset to STOPPED, which clears states left behind by
                                // earlier playback.
                                if (autoDownloadNewEpisodes && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        cacheService.putType(filename, CacheItem.CacheState.STOPPED);

                                        updated = true;
                                    }
                                }
                            }

                            // If this cache item is for the current track, make its state match the player
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // The current track's cache state is made to match the player:
                                // STREAMING while it plays over the network, PLAYING while it
                                // plays otherwise, and PAUSED while paused. A stopped player
                                // leaves the state unchanged. This runs even when the cache has no
                                // entry for the file yet.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.putType(filename, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        cacheService.putType(filename, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.putType(filename, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service, playback states can't be checked, so only the
                    // downloaded flags are verified.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String filename = item.uri;

                            if (cacheService.contains(filename)) {
                                CacheItem cacheItem = cacheService.getItem(filename);
                                String key = filename;

                                if (cacheItem.downloaded && !(allowDownloads && isCachedFileOnDisk(key))) {
                                    cacheService.putBoolean(key, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only for a pass that was not cancelled and that changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;

            if (!isCancelled() && updated && trackList != null) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // True if the cache has a file on disk for this URI
    private boolean isCachedFileOnDisk(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Makes the given index current and plays it through the service. The item is looked up
     * through the adapter, so the index must be valid in the adapter's list. Without a bound
     * service only the index changes. A resume position from the cache that is 0 or more goes
     * along as SEEK_TO; for example, a stored 90000 becomes SEEK_TO 90000.
     */
    private void playTrack(int which) {
        if(playlist != null) {
            playlist.setCurrentIndex(which);
        }

        AudioItem item = null;
        PodcastListAdapter adapter = (PodcastListAdapter)trackList.getAdapter();

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(which);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);

                // Set up our audio activity intent
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Remember which track to play
                audioIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", which);

                // Resume from the position saved in the cache
                if (cacheService != null) {
                    int cachePos = cacheService.getInt(item.uri);

                    if (cachePos >= 0) {
                        audioIntent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", cachePos);
                    }
                }

                // Start the audio service
                startService(audioIntent);

                // Make sure we're bound to our service
                titleView = null;
                // Binds again when the connection was lost, using the same play intent.
                if(!audioBound) {
                    audioBindRequested = true;
                    bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * True when the service holds a playlist equal to this one, whether or not audio is actually
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks run in this order: storage is mounted, a playlist exists, the index is valid, and the
     * item is not a live stream. Each failure shows its own toast. The ringtone kind also requires
     * a device that has telephony. When every check passes, SetRingtoneService gets the item, the
     * playlist folder and the ringtone kind.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Make sure we have external storage
        String externalState = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(externalState)) {
            if(playlist != null) {
                AudioItem audioItem = null;

                if(playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if(audioItem != null) {
                    // Make sure this is not a live stream
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean gsmPhone = true;
                        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

                        if(telManager != null) {
                            // Any phone type other than PHONE_TYPE_NONE counts as a phone. Without
                            // a TelephonyManager the device is treated as having one.
                            gsmPhone = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        }

                        // Devices without a phone can't have a ringtone
                        if (!gsmPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Fire up a service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise the request is
     * recorded in startProgressWhenReady, and onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Maps the three RingtoneManager kinds to their display names and throws for any other value.
     * The ringtone flow only ever passes these three.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneString = "";

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneString = getString(R.string.ringtone);
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneString = getString(R.string.notification_sound);
            break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneString = getString(R.string.alarm_sound);
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneString;
    }

    /**
     * Asks the manager to load its JSON playlist file, sending maxAge as MAX_AGE_MILLISECS. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. For NOT_LOADED,
     * PlaylistManagerReceiver falls back to expanding from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.action.LOAD", null, this, Podcast28564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28564_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name. The playlist itself goes through the manager's
     * static slot, which is set before the service starts.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.action.SAVE", null, this, Podcast28564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28564_playlist.json");

        Podcast28564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes a freshly built expander playlist, which has no fromResources tracks, in the
     * manager's slot. It then sends the resource array ids so the manager expands and saves them.
     * The intent uses the application context. The progress started here ends when
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylistFromResources() {
        // Fire up the expander service
        Intent intent = new Intent("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28564_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast28564/podcast_playlist_709825_245803_28564";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = "com.mivorio.dev245803.app709825.Podcast28564_Episode";

        Playlist playlist = expander.build();

        Podcast28564_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28564_track_files);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28564_track_titles);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28564_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28564_track_types);
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", "Podcast28564_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Parent screen class names come from a shared string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Creates the adapter on the first call. Later calls only hand it the current playlist and,
     * once bound, the cache store, so the view keeps one adapter. The scroll position comes from
     * the "listIndex" value that savePosition writes to this activity's private preferences.
     */
    private void setupTrackList() {
        if (trackList != null) {
            RecyclerView.Adapter adapter = trackList.getAdapter();

            if(adapter == null) {
                adapter = new PodcastListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast28564);
                trackList.setAdapter(adapter);
            } else {
                PodcastListAdapter podcastListAdapter = (PodcastListAdapter)adapter;
                if (podcastListAdapter != null) {
                    podcastListAdapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        podcastListAdapter.setCacheStore(cacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(0);

            if(prefs != null) {
                int scrollTo = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollTo);
                }
            }

            if (needsRefresh && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Playback of the first track starts automatically only when the service is
                // stopped, or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }

                needsRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible. It also stores the
     * playback state name and the current index when a playlist exists. commit writes
     * synchronously, so the values are on disk before the screen goes away.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int lastFullItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (lastFullItem == RecyclerView.NO_POSITION) {
                lastFullItem = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", lastFullItem);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    // Hands the new playlist to the audio service, carrying over the current track and state
    private void attachPlaylistToService(Playlist newPlaylist) {
        // The playlist field is compared with the service's list. The receivers have already set
        // that field to newPlaylist before calling, so this check asks whether the service already
        // holds the new instance. If it doesn't, a service list that differs from the new one is
        // left alone. A matching list has its current track carried over. The service's playback
        // state is always copied before the new list is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int trackNum = servicePlaylist.getCurrentIndex();

                    // If the track index is wrong somehow, find the track by identity
                    if (trackNum == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNum), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();

                        if (track != null) {
                            trackNum = newPlaylist.indexOf(track);

                            // If it's not in the new list, try by URI
                            if (trackNum == -1) {
                                trackNum = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackNum)) {
                        newPlaylist.setCurrentIndex(trackNum);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Clears the pending fetch, then does all UI work on the main thread. It removes the progress
     * dialog, fills the info fields and shows dialog 2. Server info counts as present only when it
     * is not the ShoutcastInfo.empty() instance (a reference check). Artist, album and year are
     * cleared here, so those sections are hidden, and the scroll starts at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo res) {
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    if (res != null && res != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");

                        String title = res.getSongTitle();

                        if (title.length() > 0) {
                            // A non-empty song title goes below the item title after a blank line,
                            // for example "Show", line break, line break, "Song".
                            trackInfoTitle = item.title + separator + separator + res.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A serverStatus other than 0 is reported as online. Listener counts and
                        // bitrate follow on separate lines.
                        trackInfoShoutcast = ((res.serverStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, res.currentListeners, res.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, res.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, res.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, res.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Records the text so it survives recreation, even when the title view can't be found yet.
     */
    private void setStatusText(String title) {
        statusText = title;

        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds an AlertDialog from the message and the two listeners and shows it right away.
     * Callers tell the positive button from the others through the click listener's which
     * argument, and treat a cancel like a refusal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.b(message);
        builder.a(okListener);
        builder.b(okListener);
        builder.a(cancelListener);

        // Create and show the alert dialog
        android.support.v7.app.AlertDialog dialog = builder.b();
        dialog.show();
    }

    /**
     * Applies the mode to the service and to the playlist, then saves its name under "REPEAT_MODE"
     * in a named private preferences file. A non-empty status is shown through the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709825.SoundBoardActivity", Context.MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            if(status != null && status.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(status);
                    toast.show();
                }
            }
        }
    }

    /**
     * True for any non-null URI except the one that failed last. A null URI gives false, so the
     * item is shown with empty info without a fetch.
     */
    private boolean isNewBadHtml(String uri) {
        return(uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Ignores every broadcast unless the service holds a playlist equal to this one, so events
     * about another list don't touch this screen. STATE_CHANGED redraws the rows, POSITION_CHANGED
     * updates the seek bar and time label while a seek bar exists, and ERROR shows the service's
     * message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action)) {
                    String newState = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
                    int newPlayerType = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        if(currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                        if(currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    }
                } else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev245803.app709825.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED adopt the playlist from the manager's
     * static slot, reset repeat to OFF, take the shuffle mode from getPlayMode, hand the list to
     * the service and rebuild the rows. LOADED also saves the playlist again. NOT_LOADED falls
     * back to expanding from resources. An ERROR with status ERROR_EXPANDING ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or one equal to the old list, and in that case the service is given the
                // new list below.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist result = Podcast28564_PlaylistManager.getCurrentPlaylist();

                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    setupTrackList();
                    savePlaylistState();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Must refresh resources ourself
                refreshPlaylistFromResources();
            } else if ("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist result = Podcast28564_PlaylistManager.getCurrentPlaylist();

                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    setupTrackList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev245803.app709825.Podcast28564.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS");

                if (value != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name the enum doesn't
                    // have, so the STATUS extra must carry one of PlaylistStatus's exact constant
                    // names.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the cache service's broadcasts. STATUS_CHANGE redraws the rows. DOWNLOADED or
     * ALREADY_IN_CACHE with AUTOPLAY plays the matching track of this playlist. DELETED shows a
     * toast when the URI belongs to this list. LOADED for this screen's cache file restarts the
     * status pass. ERROR shows a non-empty message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Force an update
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    int trackNum = -1;

                    if (playlist != null) {
                        trackNum = playlist.indexOfUri(fromUri);
                    }

                    // Autoplay applies only when the URI is found in this playlist and the
                    // broadcast asked for it. Downloads started from group 11 set that request.
                    if (trackNum != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false)) {
                        if(audioService != null) {
                            // Make sure the audio service is set up with our playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setUseCache(true);
                        }

                        // Fire up an audio service instance
                        Intent uiIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, Podcast28564.this, AudioService.class);

                        // Set up the arguments
                        uiIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackNum);
                        // The play intent is sent even when the service is unbound, and
                        // startAudioService then makes sure the screen binds to it.
                        uiIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);

                        // Fire it up!
                        startService(uiIntent);

                        // Bind to the audio service
                        startAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast28564.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action)) {
                String result = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");

                if (result != null && result.equals("Podcast28564_cache.dat")) {
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28564.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
