/*
 * An Android activity that lists the episodes of one podcast playlist, plays them through a bound
 * audio service, and tracks their downloads through a bound cache service. onStart binds both
 * services and registers four broadcast receivers, and onStop undoes each of those steps. The
 * playlist arrives from a playlist manager service as LOADED or EXPANDED broadcasts; it is then
 * shared with the audio service and redrawn through the list adapter. The adapter calls back into
 * the activity for row clicks and for each row's context menu. Each menu action runs a handler
 * that starts playback, a download, a ringtone request, a share, or a track-info lookup shown in
 * managed dialogs. CacheUpdateTask runs again whenever a service connects or the cache file loads,
 * so that each row's cache state matches the files on disk and what is playing.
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
import java.util.Date;
import java.util.Map;

/**
 * The activity is its own click listener and also both adapter listeners, which is why refreshList
 * passes `this` three times to PodcastListAdapter.
 */
public class Podcast28559 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.EpisodeMenuListener
{
    /**
     * Gates the download entries in onCreateEpisodeContextMenu; while it is false, remote rows
     * offer stream, cancel and transport entries but no download.
     */
    private static boolean debugMode = false;

    /**
     * Shared by all instances; isParentReachable delegates to it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Found in onCreate from R.id.recycler; its adapter is created lazily by refreshList, so every
     * other use of getAdapter() must handle null.
     */
    protected RecyclerView recyclerView;
    /**
     * Used twice: to save the first fully visible row under "listIndex" in savePreferences, and to
     * scroll back to it in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by setStatusText. playTrack and onStop reset it to null, so the next status
     * update finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Set only in audioServiceConnection.onServiceConnected and cleared in onDestroy; most
     * handlers check it for null, because clicks and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    /**
     * The activity's working playlist. It can be replaced by the service's own instance when the
     * contents match (onServiceConnected), or by the manager's current playlist when a LOADED or
     * EXPANDED broadcast arrives.
     */
    private Playlist playlist;

    /**
     * Non-null only while the options menu holds the refresh item. showRefreshProgress expands its
     * action view, or defers the spinner through startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Updated both by progressUpdater and by POSITION_CHANGED broadcasts; both paths skip all work
     * while it is null, and onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Label with the current playback time. It is looked up lazily from R.id.time_current and is
     * also the view that progressBlinker toggles.
     */
    private TextView timeCurrentView;
    /**
     * Last text passed to setStatusText. It is saved as "StatusText" and pushed back to the title
     * view in onCreate after recreation.
     */
    private String statusText;
    private int toolbarColor;

    private CacheStore cacheService;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and nulls it. This keeps exactly one registration per started period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * At most one reconciliation pass is tracked. Every place that starts a new one cancels the
     * previous task first, and onStop cancels and drops it.
     */
    private CacheUpdateTask cacheUpdateTask;

    // dialog variables for IDs 2...3:
    private View trackInfoView;
    /**
     * Vertical scroll of the description inside the track-info dialog. onSaveInstanceState records
     * it while the dialog is showing, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Text fields for DIALOG_TRACK_INFO. onPrepareDialog shows a row with its heading and divider
     * only when the matching string is non-empty; a null or empty value hides all three views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value is what makes onPrepareDialog start a
     * fetch for DIALOG_TRACK_INFO_PROGRESS, and it is saved as the "GettingTrackInfo" parcelable.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    /**
     * The message from the last failed stream-info fetch. isNewBadHtml compares a URI against it,
     * and it survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is requested until its button or cancel listener clears
     * it. onCreate also reads it to choose the playlist max age.
     */
    boolean showingTrackInfo;

    int toolbarSwatch = -1;
    /**
     * The permission request code and the row index carried across the rationale dialog, the
     * system permission prompt and the write-settings screen. -1 means no pending request, and
     * every path that ends the flow resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTypeId = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast, created lazily by setRepeatMode and reused with new text for each repeat-mode
     * change.
     */
    private Toast toast = null;

    /**
     * cacheServiceBinding is set when bindService is issued and cacheServiceBound when the
     * connection arrives. Either one being set stops onStart from binding again and makes onStop
     * unbind.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;

    /**
     * Computed from the track type and track file arrays. It decides whether onCreate loads
     * through the manager, whether onStop saves, and whether onRestart reloads. It is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts playback at track 0, then
     * clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private int cachedPosition = -536870913;
    private int savedPosition = -536870913;

    /**
     * audioBindRequested marks a bindService call that has been issued; audioBound marks a live
     * connection. startAudioService binds only when both are false, and onStop unbinds when either
     * is true.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Feature switches for the ringtone, notification and alarm actions and for share. A false
     * switch makes the context handler consume the item without acting, and keeps share out of the
     * row menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether share is shown as an action or removed from the menu.
     */
    private boolean showShareAction = false;

    /**
     * The visibility that progressBlinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so callbacks from the info tasks post their
     * dialog changes through it to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Set when the refresh spinner is requested before the refresh menu item exists.
     * onCreateOptionsMenu then starts the spinner, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is true for expandable playlists and
     * is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Binding callback for the audio service. On connect it settles which playlist instance the
     * activity and the service share, restarts the cache reconciliation and rebuilds the options
     * menu.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The binder is the app's ServiceBinder, and the service object is taken from its
            // serviceRef.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceRef.get();

            audioBound = true;

            // Nothing is synchronised until both the playlist and the service exist. If the
            // playlist loads later, the manager broadcast handler does the syncing instead.
            if ( ( null != playlist ) && ( null != audioService ) )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. The service holds a non-empty playlist with the same content: the
                // activity adopts the service's instance, so both share current index and state.
                // The service holds no playlist or an empty one: it receives ours. The service
                // holds a different non-empty playlist: it is left playing that one.
                if ( ( null != servicePlaylist ) && (servicePlaylist.size() != 0 ) )
                {
                    if ( playlist.isSameAs( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                        // Player type 2 with the cache turned on is the setting every path in this
                        // class uses before handing the service this playlist.
                        audioService.playerType = 2;
                        audioService.setUseCache( true );
                        PodcastListAdapter podcastListAdapter = (PodcastListAdapter ) recyclerView.getAdapter();
                        if ( null != podcastListAdapter )
                        {
                            podcastListAdapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else
                {
                    // The service has no tracks yet, so this playlist becomes its playlist.
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                    audioService.setUseCache( true );
                }

                // Restarted because the pairing just changed which track counts as current, and
                // that decides the PLAYING, STREAMING or PAUSED state recorded for each row.
                if ( null != cacheUpdateTask )
                {
                    cacheUpdateTask.cancel( true );
                }
                cacheUpdateTask = new CacheUpdateTask();
                if ( null != cacheUpdateTask )
                {
                    cacheUpdateTask.execute();
                }
                // Honours a refresh that asked for playback before the service was reachable.
                if ( refreshPending )
                {
                    playTrack( 0 );
                    refreshPending = false;
                }
            }


            // The goto_current_track item depends on audioService, so the menu is rebuilt once it
            // is known.
            Podcast28559. this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            audioBound = false;
        }
    };


    /**
     * Binding callback for the cache service. It selects this activity's cache file, hands the
     * store to the adapter, and restarts the reconciliation.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceRef.get();

            cacheServiceBound = true;

            // selectCache runs before any lookup, so that getInt, getType and isCached read this
            // activity's cache file.
            audioCacheService.selectCache( Podcast28559.CACHE_FILENAME );
            // Turns on cached playback only when the service is playing content equal to this
            // playlist.
            if ( ( null != audioService ) && ( null != playlist ) )
            {
                if ( playlist.isSameAs( audioService.getPlaylist() ) )
                {
                    audioService.setUseCache( true );
                }
            }

            // The adapter reads each row's download and playback state from this store.
            PodcastListAdapter podcastListAdapter = (PodcastListAdapter ) recyclerView.getAdapter();
            if ( null != podcastListAdapter )
            {
                podcastListAdapter.setCacheStore( audioCacheService );
            }

            // CacheUpdateTask does nothing until both the playlist and the cache service are set,
            // so it starts again now that the cache side is present.
            if ( null != cacheUpdateTask )
            {
                cacheUpdateTask.cancel( true );
            }
            cacheUpdateTask = new CacheUpdateTask();
            if ( null != cacheUpdateTask )
            {
                cacheUpdateTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // The adapter is detached from the store, so rows stop reading cache state from a
            // disconnected service.
            cacheServiceBound = false;
            cacheService = null;

            PodcastListAdapter podcastListAdapter  = (PodcastListAdapter ) recyclerView.getAdapter();
            if ( null != podcastListAdapter )
            {
                podcastListAdapter.setCacheStore( (CacheStore)null );
            }
        }
    };

    /**
     * Each tick applies blinkVisible to the time label and then flips it, so successive ticks
     * alternate visible, invisible, visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            if ( null != timeCurrentView )
            {
                if ( blinkVisible )
                {
                    timeCurrentView.setVisibility( View.VISIBLE );
                }
                else
                {
                    timeCurrentView.setVisibility( View.INVISIBLE );
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Refreshes the seek bar and time label from the service and reposts itself one second later
     * while the service reports playing. Once playback stops the chain ends, until something posts
     * it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( null != audioService )
            {
                if ( null != seekBar )
                {
                    int position = audioService.getPosition();
                    // A position of -1 counts as no position: the label shows "0:00" instead of a
                    // formatted time.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        String sPosition = TimeFormatter.formatMillis( position );

                        if ( null == timeCurrentView )
                        {
                            timeCurrentView = (TextView)findViewById( R.id.time_current );
                        }

                        if ( null != timeCurrentView )
                        {
                            timeCurrentView.setText( sPosition );
                        }
                    }
                    else
                    {
                        seekBar.setProgress( position );

                        if ( null == timeCurrentView )
                        {
                            timeCurrentView = (TextView)findViewById( R.id.time_current );
                        }

                        if ( null != timeCurrentView )
                        {
                            timeCurrentView.setText( "0:00" );
                        }
                    }

                    // The repost sits inside the seekBar check, so a null seek bar also stops the
                    // one-second loop.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Builds the listening_to share text for one item. Form with a title: `title (artist, album,
     * date) uri`; only the parts present go inside the parentheses, and they are joined by ", ".
     * With no title the text is just the URI, and with neither the empty string is formatted.
     * Example: title "Ep 1", artist "Ann", album "Show", no date, uri "u" gives "Ep 1 (Ann, Show)
     * u".
     */
    private String buildNowPlayingText( AudioItem item )
    {
        String result = "";

        if ( null != item )
        {
            String itemTitle = item.title;
            if ( ( null != itemTitle ) && ( itemTitle.length() > 0 ) )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                hasArtist = ( null != artist ) && ( artist.length() > 0 );
                hasAlbum = ( null != album ) && ( album.length() > 0 );
                hasYear = ( null != year ) && ( year.length() > 0 );

                // The parentheses are added only when at least one of artist, album and date is
                // present. A title alone gives "title uri".
                if ( hasArtist || hasAlbum || hasYear )
                {
                    itemTitle += " (";

                    if ( hasArtist )
                    {
                        itemTitle += artist;

                        if ( hasAlbum )
                        {
                            itemTitle += ", " + album;
                        }

                        if ( hasYear )
                        {
                            // The stored date string is parsed by DateParser, then formatted as an
                            // abbreviated date for the current locale.
                            Date replayDate = DateParser.parse( year );
                            itemTitle += ", " + DateUtils.formatDateTime( this, replayDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                        }
                    }
                    else
                    {
                        if ( hasAlbum )
                        {
                            itemTitle += album;

                            if ( hasYear )
                            {
                                Date replayDate = DateParser.parse( year );
                                itemTitle += ", " + DateUtils.formatDateTime( this, replayDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                            }
                        }
                        else
                        {
                            // With only a date present there is nothing before it, so no ", "
                            // separator is added.
                            if ( hasYear )
                            {
                                Date replayDate = DateParser.parse( year );
                                itemTitle += DateUtils.formatDateTime( this, replayDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                            }
                        }
                    }

                    itemTitle += ")";
                }

                if ( itemTitle.length() > 0 )
                {
                    itemTitle += " ";
                }

                // The URI always closes the text, after a single space.
                itemTitle += item.uri;
                result = itemTitle;
            }
            else
            {
                // No title: the URI alone is used when it is non-empty; otherwise result stays "".
                String itemUri = item.uri;
                if ( ( null != itemUri ) && ( itemUri.length() > 0 ) )
                {
                    result = item.uri;
                }
            }
        }

        String listeningTo = getString( R.string.listening_to, result );
        return listeningTo;
    }

    /**
     * First step of the ringtone, notification and alarm actions. If WRITE_EXTERNAL_STORAGE is
     * already granted, it runs setAsRingtone at once and clears the pending pair. Otherwise it
     * asks for the permission, with or without a rationale dialog first, and the outcome arrives
     * in onRequestPermissionsResult. The request code there equals permissionCode.
     */
    private void checkStoragePermissionAndRun( int permissionCode, int trackId )
    {
        // Stored before any prompt, because the dialog callback and onRequestPermissionsResult run
        // later and read these fields instead of the arguments.
        pendingPermissionType = permissionCode;
        pendingPermissionTypeId = trackId;

        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, request the permission.
                String message = getString( R.string.file_save_permission_request );

                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Only the positive button goes on to the system prompt. Any other
                                // button ends the flow by clearing the pending pair.
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE :
                                    {
                                        ActivityCompat.requestPermissions( Podcast28559.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType );
                                        break;
                                    }

                                    default :
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionTypeId = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE :
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionTypeId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Dismissing the rationale without a button also ends the flow.
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTypeId = -1;
                            }
                        } );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode );
            }
        }
        else
        {
            // Request codes map to ringtone types: 1 is the ringtone, 2 the notification sound, 3
            // the alarm sound. Any other code does nothing except clear the pending pair.
            switch ( permissionCode )
            {
                case PERMISSION_REQUEST_RINGTONE :
                {
                    setAsRingtone( trackId, RingtoneManager.TYPE_RINGTONE );
                    break;
                }

                case PERMISSION_REQUEST_NOTIFICATION :
                {
                    setAsRingtone( trackId, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                }

                case PERMISSION_REQUEST_ALARM :
                {
                    setAsRingtone( trackId, RingtoneManager.TYPE_ALARM );
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionTypeId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives in
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion. onCreate and onRestart pass 86400000 ms, which is 24 hours; onCreate passes 0
     * while it is restoring track-info state.
     */
    private void loadPlaylist( long maxage )
    {
        // start playlist loading in the background
        Intent intent = new Intent(
                "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast28559_PlaylistManager. class );

        intent.putExtra( "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra( "com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage );
        startService( intent );
    }

    /**
     * Final step of a live-stream info lookup, called from the StreamInfoTask callbacks. Clearing
     * pendingTask and pendingItem first marks the fetch as finished. Dialog work is posted through
     * handler so that it runs on the main thread.
     */
    private void showTrackInfo( final AudioItem item, final ShoutcastInfo info )
    {
        pendingTask = null;
        pendingItem = null;

        if ( null != handler )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // 3 is DIALOG_TRACK_INFO_PROGRESS. Removing it rather than dismissing it means
                    // the next showDialog builds a fresh progress dialog.
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by reference; it marks a failed or skipped
                    // lookup, which shows only the title and hides the status section.
                    if ( ( null != info ) && ( info != ShoutcastInfo.empty() ) )
                    {
                        String lineSeparator = System.getProperty( "line.separator" );

                        // With a song title the heading becomes the stream title, a blank line,
                        // then the song. Example: "Radio" and "Song" give "Radio", empty line,
                        // "Song".
                        if ( info.getSongTitle().length() > 0 )
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline (a serverStatus of 0 means offline),
                        // current and unique listeners, peak, maximum, bitrate. They are joined by
                        // the platform line separator.
                        trackInfoShoutcast = ( info.serverStatus != 0 ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline ) ) + lineSeparator +
                                getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + lineSeparator +
                                getString( R.string.metadata_peak_listeners, info.peakListeners ) + lineSeparator +
                                getString( R.string.metadata_max_listeners, info.maxListeners ) + lineSeparator +
                                getString( R.string.metadata_bitrate, info.bitrate );
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams have no artist, album or year, so empty strings hide those rows in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Podcast28559.DIALOG_TRACK_INFO);

                    isNewBadHtml( item.uri );
                }
            });
        }
    }

    /**
     * Applies a repeat mode in three places: the service, the local playlist, and the shared
     * preferences file, where REPEAT_MODE stores the enum name and commit writes it at once. A
     * toast shows only for a non-empty repeatText, which is why the options-menu callers pass null
     * and stay silent.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String repeatText )
    {
        if ( null != audioService )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( null != playlist )
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev245803.app709825.SoundBoardActivity", Context.MODE_PRIVATE );
        if ( null != prefs )
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( null != prefsEditor )
            {
                prefsEditor.putString( "REPEAT_MODE", repeatMode.name() );
                prefsEditor.commit();
            }
        }

        if ( null != repeatText )
        {
            if ( repeatText.length() > 0 )
            {
                if ( null != repeatText )
                {
                    if ( repeatText.length() > 0 )
                    {
                        if ( null == toast )
                        {
                            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
                        }

                        if ( null != toast )
                        {
                            toast.setText( repeatText );
                            toast.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds and shows a message dialog at once. okCancelHandler receives button clicks and must
     * switch on `which`; cancelHandler covers dismissal without a button. Both callers clear the
     * pending permission pair on every path except the positive button.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener okCancelHandler,
            DialogInterface.OnCancelListener cancelHandler )
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .b(message)
                .a(okCancelHandler)
                .b(okCancelHandler)
                .a(cancelHandler);

        android.support.v7.app.AlertDialog dialog = builder.b();
        dialog.show();
    }

    /**
     * Checks on disk whether the cached file exists. It returns false when the cache service is
     * unbound or the URI is null or empty. CacheUpdateTask calls it from its background thread.
     */
    private boolean fileExistsInCache( String uri )
    {
        return ( null != audioCacheService ) && ( null != uri ) && ( uri.length() > 0 )
                && new File( audioCacheService.getPath( uri ) ).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml. onPrepareDialog uses it to skip
     * a second stream-info fetch for a URI recorded there.
     */
    private boolean isNewBadHtml( String html )
    {
        return ( null != html ) && !html.equals( lastBadHtml  );
    }

    /**
     * Path for Android M and later when this app may not modify system settings. A dialog explains
     * the need, and the positive button opens the system screen for this package. onActivityResult
     * then checks again and continues to checkStoragePermissionAndRun with the pending pair stored
     * here.
     */
    private void requestWriteSettings( int permissionCode, int trackId )
    {
        pendingPermissionType = permissionCode;
        pendingPermissionTypeId = trackId;

        String message = getString( R.string.write_settings_permission_request );

        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE :
                            {
                                // open the system screen where the user can allow modifying system settings
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );

                                Uri uri = Uri.parse( "package:com.mivorio.dev245803.app709825" );
                                intent.setData( uri );

                                // WRITE_SETTINGS_REQUEST (50) is how onActivityResult recognises
                                // the return from this screen.
                                startActivityForResult( intent, WRITE_SETTINGS_REQUEST );
                                break;
                            }

                            default :
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTypeId = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE :
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTypeId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTypeId = -1;
                    }
                } );
    }

    // hands a newly loaded playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if ( ( null != audioService ) && ( null != newPlaylist ) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( null != servicePlaylist )
            {
                // Index carry-over happens only when the service's playlist is a separate object
                // with the same content. If it is our instance, only the playback state is copied.
                if ( !servicePlaylist.isSameInstance( (Object)playlist ) )
                {
                    // A service busy with different content is left alone: neither its playlist
                    // nor its player type changes.
                    if ( !servicePlaylist.isSameAs( newPlaylist ) )
                    {
                        return;
                    }

                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise that item is looked up in the new list, first as an
                    // item and then by URI. Example: the index is 4 but the item moved to 5 in the
                    // new list, so 5 is used.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ( ( trackIndex == -1 ) || !AudioItem.areSame( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( null != currentItem )
                        {
                            trackIndex = newPlaylist.indexOf( currentItem );
                            if ( trackIndex == -1 )
                            {
                                trackIndex = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // current index as it is.
                    if ( newPlaylist.isValidIndex( trackIndex ) )
                    {
                        newPlaylist.setCurrentIndex( trackIndex );
                    }
                }

                // Copying the playback state lets the new list draw the playing row the way the
                // service sees it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached with no service playlist at all, or after the carry-over above. The service
            // then plays from the new list.
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text so it survives recreation, then shows it in the track title view once that
     * view can be found.
     */
    private void setStatusText( String text )
    {
        statusText = text;

        if( null == trackTitleView )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }

        if ( null != trackTitleView )
        {
            trackTitleView.setText( text );
        }
    }

    /**
     * Starts playback of one row. It moves this playlist's current index, hands the playlist to
     * the service, and sends an explicit play intent with the row index, plus a SEEK_TO taken from
     * the cache's saved position for that URI. The intent goes to startService so that playback
     * runs as a started service. The service is bound too when no binding exists. Nothing happens
     * if the adapter has no item at the index or the service is not yet connected.
     */
    private void playTrack( int index )
    {
        if ( null != playlist )
        {
            playlist.setCurrentIndex( index );
        }

        // The item is read from the adapter, not from the playlist, so the row shown at `index` is
        // the one checked.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

        AudioItem curItem = null;
        if ( null != adapter )
        {
            curItem = (AudioItem) adapter.getItem( index );
        }

        if ( null != curItem )
        {
            if ( null != audioService )
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 2;
                audioService.setUseCache( true );

                // create the intent, marked as explicit, for the service
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

                // TRACK_INDEX selects the row in the playlist just given to the service.
                intent.putExtra( "com.mivorio.dev245803.app709825.extra.TRACK_INDEX", index );

                if ( null != audioCacheService )
                {
                    // The saved position per URI: 0 or more is sent as SEEK_TO, and negative
                    // values send no seek. Example: a saved 30000 resumes at 30000 ms, and after a
                    // rewind the stored 0 starts from the beginning.
                    int seekPos = audioCacheService.getInt( curItem.uri );
                    if ( seekPos >= 0 )
                    {
                        intent.putExtra( "com.mivorio.dev245803.app709825.extra.SEEK_TO", seekPos );
                    }
                }

                // Starting the service as well as binding lets playback continue after onStop
                // unbinds.
                startService( intent );

                trackTitleView = null;

                // The same intent doubles as the bind intent when no binding is live or pending.
                if ( !audioBound )
                {
                    audioBindRequested = true;
                    bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
                }
            }
        }
    }

    /**
     * Last step of the ringtone, notification and alarm actions, run once permissions are in
     * place. Every failure shows a toast: external storage not mounted, no playlist, an invalid
     * row, a live stream, or a ringtone on a device with no phone radio. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone( int trackId, int ringtoneType )
    {
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            AudioItem curItem = null;

            if ( null != playlist )
            {
                // An out-of-range index leaves curItem null, which takes the "could not get
                // selected item" branch.
                if ( playlist.isValidIndex( trackId ) )
                {
                    curItem = playlist.getItem( trackId );
                }

                if ( null != curItem )
                {
                    // A live stream has no fixed file to install, so it is refused, with the
                    // ringtone type name in the message.
                    if ( curItem.type.isLiveStream() )
                    {
                        String notice = getString( R.string.unable_to_set_live_stream, ringtoneTypeName( ringtoneType ) );
                        Toast toast = Toast.makeText( this, notice, Toast.LENGTH_LONG );
                        toast.show();
                    }
                    else
                    {
                        // determine if wifi-only
                        boolean hasPhone = true;
                        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
                        if ( null != tm )
                        {
                            int type = tm.getPhoneType();
                            if ( type == TelephonyManager.PHONE_TYPE_NONE )
                            {
                                hasPhone = false;
                            }
                        }

                        // Only the phone ringtone is blocked on devices whose phone type is
                        // PHONE_TYPE_NONE; notification and alarm sounds still go through.
                        boolean disallowed = !hasPhone && ( ringtoneType == RingtoneManager.TYPE_RINGTONE );
                        if ( disallowed )
                        {
                            Toast toast = Toast.makeText( this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG );

                            toast.show();
                        }
                        else
                        {
                            // start the service that sets the ringtone
                            Intent serviceIntent = new Intent( this, SetRingtoneService. class );
                            // The folder travels with the item so the service can locate it;
                            // SetRingtoneReceiver is registered for the outcome broadcasts.
                            serviceIntent.putExtra( "com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_ITEM", curItem );
                            serviceIntent.putExtra( "com.mivorio.dev245803.app709825.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            serviceIntent.putExtra( "com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                            startService( serviceIntent );
                        }
                    }
                }
                else
                {
                    Toast toast = Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG );
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
                toast.show();
            }
        }
        else
        {
            String notice = getString( R.string.unable_to_set_no_external_storage, ringtoneTypeName( ringtoneType ) );
            Toast toast = Toast.makeText( this, notice, Toast.LENGTH_LONG );
            toast.show();
        }
    }

    /**
     * Turns a RingtoneManager type into the localised word used in the error toasts. Only the
     * ringtone, notification and alarm types are accepted, and all callers pass one of those
     * three.
     */
    private String ringtoneTypeName( int ringtoneType )
    {
        String result;

        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE :
            {
                result = getString( R.string.ringtone );
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION :
            {
                result = getString( R.string.notification_sound );
                break;
            }
            case RingtoneManager.TYPE_ALARM :
            {
                result = getString( R.string.alarm_sound );
                break;
            }
            // Any other type is a programming error and throws IllegalArgumentException.
            default :
            {
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
            }
        }

        return result;
    }

    /**
     * Lower-casing "Podcast" gives the event name "podcast_event".
     */
    private static String logPlaylistEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist again from the resource arrays, and shows
     * the refresh spinner while that runs. The expander carries the storage id, expand mode, play
     * order, a repeat mode of OFF and the episode class. Its built playlist is registered as the
     * manager's current playlist before the service is started. PLAYLIST_EXPANDED, or an ERROR
     * with ERROR_EXPANDING, hides the spinner again.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast28559_PlaylistManager. class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.id = Podcast28559.PLAYLIST_STORAGE_PATH;
        expander.expandMode = EXPAND_MODE;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = EPISODE_ITEM_CLASS;

        Podcast28559_PlaylistManager.setCurrentPlaylist( expander.build() );
        // The four arrays hold the files, titles, descriptions and types of the tracks; the same
        // arrays feed the non-expandable path in onCreate.
        intent.putExtra( "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28559_track_files );
        intent.putExtra( "com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28559_track_titles );
        intent.putExtra( "com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28559_track_descriptions );
        intent.putExtra( "com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28559_track_types );
        intent.putExtra( "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        // The expand request also asks for the result to be saved to PLAYLIST_FILENAME, so the
        // EXPANDED handler does not call savePlaylist itself.
        intent.putExtra( "com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );
        showRefreshProgress();
    }

    /**
     * Pushes the current playlist into the list and restores the scroll position. The first call
     * creates the adapter with this activity as context and both listeners, and later calls swap
     * in the playlist and, when present, the cache store. A pending refresh then starts track 0 in
     * either of two cases: the service is still preparing, or it is paused on different content.
     */
    private void refreshList()
    {
        if ( null != recyclerView )
        {
            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter(
                        new PodcastListAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                audioCacheService,
                                R.layout.podcast_list_row_podcast28559 ) );
            }
            else
            {
                PodcastListAdapter podcastListAdapter = (PodcastListAdapter ) recyclerView.getAdapter();
                if ( null != podcastListAdapter )
                {
                    podcastListAdapter.setPlaylist( playlist );
                    if ( null != audioCacheService )
                    {
                        podcastListAdapter.setCacheStore( audioCacheService );
                    }
                }
            }

            // "listIndex" is written by savePreferences in onPause and before a refresh; it
            // defaults to 0, the top of the list.
            SharedPreferences sp = getPreferences( Context.MODE_PRIVATE );
            if ( null != sp )
            {
                int listIndex = sp.getInt( "listIndex", 0 );

                if ( null != layoutManager )
                {
                    layoutManager.scrollToPosition( listIndex );
                }
            }

            if ( refreshPending && ( null != playlist ) && ( null != audioService ) )
            {
                // isSameAs compares content, so a reloaded list equal to the one the service holds
                // does not interrupt a paused track.
                boolean canUseExisting = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isPreparing() || ( audioService.isPaused() && !canUseExisting ) )
                {
                    playTrack( 0 );
                }

                refreshPending = false;
            }
        }
    }

    /**
     * The play order used for new playlists and for the expander: this returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if ( null == result )
        {
            if ( null != playlist )
            {
                result = playlist.shuffleMode;
            }
            else
            {
                if ( null != audioService )
                {
                    result = audioService.getShuffleMode();
                }
                else
                {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Saves the first fully visible row, with 0 standing in when no row is fully visible, together
     * with the playlist's playback state name and current index. Everything goes into the
     * activity's private preferences in one commit.
     */
    private void savePreferences()
    {
        if ( null != layoutManager )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if ( listIndex == RecyclerView.NO_POSITION )
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
            if ( null != preferences )
            {
                SharedPreferences.Editor preferencesEditor = preferences.edit();

                if ( null != preferencesEditor )
                {
                    preferencesEditor.putInt( "listIndex", listIndex );

                    if ( null != playlist )
                    {
                        preferencesEditor.putString( "playerState", playlist.playbackState.name() );
                        preferencesEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service plays content equal to this playlist, even as a different object;
     * previous, next and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = ( null != audioService ) && ( null != playlist ) && playlist.isSameAs( audioService.getPlaylist() );
        return result;
    }

    /**
     * Android M added a runtime check for modifying system settings; earlier versions always allow
     * it.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            result = Settings.System.canWrite( this );
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * Handles the transport buttons. Play, pause and stop always go to the service as explicit
     * intents. Previous and next go to the service only while it plays this playlist; otherwise
     * they just move the local current index and redraw. The repeat indicator steps through OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each step.
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            final int clickId = view.getId();
            if ( clickId == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;

                    // With no playlist the index falls back to 0, the first track.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra( "com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2 );
                    startService( intent );

                    String analyticsEvent = logPlaylistEvent();
                    String analyticsData = getActivityTitleForAnalytics();
                }
            }
            else if ( clickId == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if ( clickId == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if ( clickId == R.id.prev )
            {
                if ( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    // The service is playing something else, so only the highlighted row moves;
                    // nothing starts playing.
                    if ( null != playlist )
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( null != adapter )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( clickId == R.id.next )
            {
                if ( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if ( null != playlist )
                    {
                        playlist.advance( Playlist.AdvanceType.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( null != adapter )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( clickId == R.id.indicator_shuffle )
            {
                if ( getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    String toastText = getString( R.string.audio_shuffle_is_on );
                }
                else
                {
                    String toastText = getString( R.string.audio_shuffle_is_off );
                }

            }
            else if ( clickId == R.id.indicator_repeat )
            {
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = ( ( null != playlist ) && ( null != playlist.repeatMode ) ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch ( repeatMode )
                {
                    case OFF :
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode( repeatMode,
                                getString( R.string.repeating_current_song ) );
                        break;
                    }

                    case ONE_TRACK :
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode( repeatMode,
                                getString( R.string.repeating_all_songs ) );
                        break;
                    }

                    case ALL_TRACKS :
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode( repeatMode,
                                getString( R.string.repeat_is_off ) );
                        break;
                    }

                    default :
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean handled;

        final int clickPosition = item.getItemId();
        // onCreateEpisodeContextMenu adds every entry with the action as group ID and the row index as
        // item ID, so the switch runs on the group and clickPosition is the row. An item ID of
        // NO_POSITION is not one of ours and goes straight to the superclass.
        if ( clickPosition != RecyclerView.NO_POSITION )
        {
            switch ( item.getGroupId() )
            {
                // The ringtone, notification and alarm cases share one sequence. When the switch
                // allows it, Android M and later need the system-settings grant first
                // (requestWriteSettings, then onActivityResult); then comes the storage permission
                // (checkStoragePermissionAndRun, then onRequestPermissionsResult); then
                // setAsRingtone.
                case MENU_CALLBACK_SET_AS_RINGTONE :
                {
                    handled = true;
                    if ( ringtoneAllowed )
                    {
                        boolean canWrite = true;

                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                        {
                            canWrite = Settings.System.canWrite( this );
                        }

                        if ( canWrite )
                        {
                            checkStoragePermissionAndRun( PERMISSION_REQUEST_RINGTONE, clickPosition );
                        }
                        else
                        {
                            requestWriteSettings( PERMISSION_REQUEST_RINGTONE, clickPosition );
                        }
                    }
                    break;
                }

                case MENU_CALLBACK_SET_AS_NOTIFICATION :
                {
                    handled = true;
                    if ( notificationAllowed )
                    {
                        boolean canWrite = true;

                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                        {
                            canWrite = Settings.System.canWrite( this );
                        }

                        if ( canWrite )
                        {
                            checkStoragePermissionAndRun( PERMISSION_REQUEST_NOTIFICATION, clickPosition );
                        }
                        else
                        {
                            requestWriteSettings( PERMISSION_REQUEST_NOTIFICATION, clickPosition );
                        }
                    }
                    break;
                }

                case MENU_CALLBACK_SET_AS_ALARM :
                {
                    handled = true;
                    if ( alarmAllowed )
                    {
                        boolean canWrite = true;

                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                        {
                            canWrite = Settings.System.canWrite( this );
                        }

                        if ( canWrite )
                        {
                            checkStoragePermissionAndRun( PERMISSION_REQUEST_ALARM, clickPosition );
                        }
                        else
                        {
                            requestWriteSettings( PERMISSION_REQUEST_ALARM, clickPosition );
                        }
                    }
                    break;
                }

                // Shares the row's now-playing text through ACTION_SEND. When that text is empty,
                // the app name from AnalyticsIds goes into listening_to instead.
                case MENU_CALLBACK_SHARE :
                {
                    handled = true;

                    Intent shareIntent = null;

                    if ( shareAllowed )
                    {
                        if ( null != playlist )
                        {
                            AudioItem curItem = playlist.getItem( clickPosition );
                            if ( null != curItem )
                            {
                                AudioItem trackItem = curItem;
                                String message;

                                message = buildNowPlayingText( trackItem );
                                if ( message.length() == 0 )
                                {
                                    message = getString( R.string.listening_to, AnalyticsIds.getName( this, toolbarSwatch ) );
                                }

                                shareIntent = new Intent( android.content.Intent.ACTION_SEND );
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast toast = Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG );
                                toast.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
                            toast.show();
                        }

                        if ( null != shareIntent )
                        {
                            startActivity( shareIntent );
                        }
                    }
                    break;
                }

                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the actual fetch based on pendingItem.
                case MENU_CALLBACK_VIEW_INFO :
                {
                    handled = true;

                    if ( null != playlist )
                    {
                        AudioItem curItem = playlist.getItem( clickPosition );
                        if ( null != curItem )
                        {
                            boolean isOnline = !curItem.type.isLiveStream();

                            pendingItem = curItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }

                // Only remote, non-live items are downloaded. With the cache service bound the
                // call is direct; otherwise an explicit DOWNLOAD intent starts the service.
                // AUTOPLAY true lets AudioCacheServiceReceiver start playback when a DOWNLOADED or
                // ALREADY_IN_CACHE broadcast carries it.
                case MENU_CALLBACK_DOWNLOAD_YES_AUTOPLAY :
                {
                    handled = true;

                    if ( null != playlist )
                    {
                        AudioItem curItem = playlist.getItem( clickPosition );
                        if ( null != curItem )
                        {
                            AudioItem trackItem = curItem;
                            if ( trackItem.isRemote() && !trackItem.type.isLiveStream() )
                            {
                                if ( null != audioCacheService )
                                {
                                    audioCacheService.startDownload( trackItem.uri, false, true );
                                }
                                else
                                {
                                    // create the intent, marked as explicit, for the service
                                    Intent intent = new Intent( "com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService. class );

                                    intent.putExtra( "com.mivorio.dev245803.app709825.extra.FROM_URI", trackItem.uri );
                                    intent.putExtra( "com.mivorio.dev245803.app709825.extra.AUTOPLAY", true );
                                    startService( intent );
                                }

                                String analyticsEvent = logPlaylistEvent();
                                String analyticsData = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }

                // Same as the autoplay download, but the flag is false, so a finished download
                // does not start playback.
                case MENU_CALLBACK_DOWNLOAD_NO_AUTOPLAY :
                {
                    handled = true;

                    if ( null != playlist )
                    {
                        AudioItem curItem = playlist.getItem( clickPosition );
                        if ( null != curItem )
                        {
                            AudioItem trackItem = curItem;
                            if ( trackItem.isRemote() && !trackItem.type.isLiveStream() )
                            {
                                if ( null != audioCacheService )
                                {
                                    audioCacheService.startDownload( trackItem.uri, false, false );
                                }
                                else
                                {
                                    // create the intent, marked as explicit, for the service
                                    Intent intent = new Intent( "com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService. class );

                                    intent.putExtra( "com.mivorio.dev245803.app709825.extra.FROM_URI", trackItem.uri );
                                    intent.putExtra( "com.mivorio.dev245803.app709825.extra.AUTOPLAY", false );
                                    startService( intent );
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service; there is no intent fallback here.
                case MENU_CALLBACK_CANCEL_DOWNLOAD :
                {
                    handled = true;

                    if ( ( null != playlist ) && ( null != audioCacheService ) )
                    {
                        AudioItem curItem = playlist.getItem( clickPosition );
                        if ( null != curItem )
                        {
                            audioCacheService.cancelDownload( curItem.uri );
                        }
                    }
                    break;
                }

                // Deletes the cached file for the row, through the bound service or through an
                // explicit DELETE intent. The resulting DELETED broadcast shows a toast.
                case MENU_CALLBACK_DELETE :
                {
                    handled = true;

                    if ( null != playlist )
                    {
                        AudioItem curItem = playlist.getItem( clickPosition );
                        if ( null != curItem )
                        {
                            AudioItem trackItem = curItem;
                            if ( null != audioCacheService )
                            {
                                audioCacheService.deleteCachedFile( trackItem.uri );
                            }
                            else
                            {
                                // create the intent, marked as explicit, for the service
                                Intent intent = new Intent( "com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService. class );

                                intent.putExtra( "com.mivorio.dev245803.app709825.extra.FROM_URI", trackItem.uri );
                                startService( intent );
                            }
                        }
                    }
                    break;
                }

                // Stream and play both go through playTrack, which decides between the cache and
                // the network through setUseCache and the saved position.
                case MENU_CALLBACK_STREAM :
                {
                    handled = true;

                    playTrack( clickPosition );

                    String analyticsEvent = logPlaylistEvent();
                    String analyticsData = getActivityTitleForAnalytics();
                    break;
                }

                case MENU_CALLBACK_PLAY :
                {
                    handled = true;

                    playTrack( clickPosition );

                    String analyticsEvent = logPlaylistEvent();
                    String analyticsData = getActivityTitleForAnalytics();
                    break;
                }

                case MENU_CALLBACK_PAUSE :
                {
                    handled = true;
                    if ( ( null != audioService ) && ( null != playlist ) )
                    {
                        boolean canUseExisting = playlist.isSameAs( audioService.getPlaylist() );

                        // Pause and stop act only on the row the service is currently playing from
                        // this playlist; on any other row the item is consumed without effect.
                        if ( canUseExisting && playlist.isCurrentIndex( clickPosition ) )
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache( true );

                            Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;
                }

                case MENU_CALLBACK_STOP :
                {
                    handled = true;
                    if ( ( null != audioService ) && ( null != playlist ) )
                    {
                        boolean canUseExisting = playlist.isSameAs( audioService.getPlaylist() );

                        if ( canUseExisting && playlist.isCurrentIndex( clickPosition ) )
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache( true );
                            Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;
                }

                // Rewinding the current row seeks the service to 0 and also resets the saved
                // position. For any other row only the saved position goes back to 0, so its next
                // playTrack sends SEEK_TO 0. Example: row 3 with a saved 42000 then starts from
                // the beginning.
                case MENU_CALLBACK_REWIND :
                {
                    handled = true;
                    if ( ( null != audioService ) && ( null != playlist ) )
                    {
                        boolean rewound;

                        if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( clickPosition ) )
                        {
                            audioService.playerType = 2;
                            audioService.setUseCache( true );
                            audioService.seekTo( 0 );
                            if ( null != audioCacheService )
                            {
                                audioCacheService.putInt( playlist.getUri( clickPosition ), 0 );
                            }
                            rewound = true;
                        }
                        else if ( null != audioCacheService )
                        {
                            audioCacheService.putInt( playlist.getUri( clickPosition ), 0 );
                            rewound = true;
                        }
                        else
                        {
                            rewound = false;
                        }

                        // The list redraws only when a position actually changed.
                        if ( rewound )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( null != adapter )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default :
                {
                    handled = super.onContextItemSelected( item );
                    break;
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected( item );
        }

        return handled;
    }

    /**
     * Sets up the list, restores dialog and refresh state, and starts getting the playlist. When
     * the manager is idle, an expandable playlist is loaded through the manager and any other
     * playlist is built from resources and shown at once. When the manager is already busy, its
     * broadcast delivers the playlist later and only the spinner is restored.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        boolean addMetaData = false;

        setToolbarTitle(R.string.Podcast28559_activity_title );

        // The content view is already in place after super.onCreate, so the recycler can be looked
        // up here.
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // -1 means not yet looked up. The value is later the fallback app name in share text via
        // AnalyticsIds.getName.
        if ( toolbarSwatch == -1 )
        {
            toolbarSwatch = AnalyticsIds.getId(this);
        }

        if ( null != savedInstanceState )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            // addMetaData is true when an info fetch was in progress or the info dialog was open.
            // Either case makes the playlist load below use a max age of 0.
            addMetaData = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            // Defaults to 0, the top of the description, when no scroll position was saved.
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if ( null != statusText )
            {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );

            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        refreshPending = false;
        // A running load or expansion will broadcast its result, so starting another one here is
        // skipped.
        if ( !Podcast28559_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Podcast28559_track_types, R.array.Podcast28559_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                boolean needRefresh = !showingTrackInfo && !addMetaData;
                // 86400000 ms is 24 hours; the value is passed unchanged as MAX_AGE_MILLISECS.
                long maxage = needRefresh ? 86400000L : 0L;

                loadPlaylist( maxage );
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.id = Podcast28559.PLAYLIST_STORAGE_PATH;

                // A non-expandable playlist is built straight from the four resource arrays, with
                // the same settings expandPlaylist uses.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources( this,
                        R.array.Podcast28559_track_files,
                        R.array.Podcast28559_track_titles,
                        R.array.Podcast28559_track_descriptions,
                        R.array.Podcast28559_track_types);
                resourceExpander.expandMode = EXPAND_MODE;
                resourceExpander.shuffleMode = getPlayOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = EPISODE_ITEM_CLASS;

                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // Without saved state, expandability has to be computed here, because the manager is
            // busy and no restored value exists.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Podcast28559_track_types, R.array.Podcast28559_track_files );
                needRefreshAction = playlistExpandable;
            }

            boolean refreshing = Podcast28559_PlaylistManager.isExpanding( this );
            if ( refreshing )
            {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdHelper.loadBannerAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        WindowManager wm = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        if ( null != display )
        {
            displayRotation = display.getRotation();
        }
    }



    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView so
     * that onPrepareDialog can fill it each time it is shown; its button and cancel listeners
     * clear showingTrackInfo. The progress dialog is indeterminate, and cancelling it stops the
     * running fetch.
     */
    @SuppressWarnings( "deprecation" )
    @Override
    protected Dialog onCreateDialog( final int id )
    {
        final Dialog result;
        LayoutInflater inflater;

        switch ( id )
        {
            case DIALOG_TRACK_INFO :
            {
                inflater = LayoutInflater.from( this );

                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this )
                        .a()
                        .a( trackInfoView )
                        .a( new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .a( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } );

                result = builder.b();
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS :
            {
                ProgressDialog progressDialog = new ProgressDialog( this );

                result = progressDialog;

                progressDialog.setMessage( getString( R.string.getting_track_info ) );

                progressDialog.setIndeterminate( true );

                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancellation acts only while a fetch task is running. Removing the
                        // dialog means the next showDialog creates it again and onPrepareDialog
                        // starts a new fetch.
                        if ( null != pendingTask )
                        {
                            pendingTask.cancel( true );
                            pendingTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                } );
                break;
            }

            default :
            {
                result = super.onCreateDialog( id );
                break;
            }
        }

        return result;
    }

    /**
     * Inflates the list options menu and trims it. Share stays only when showShareAction is set,
     * and then always as an action with its icon. Refresh stays only for expandable playlists; its
     * item is kept so a spinner deferred earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        boolean result;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.podcast_list_options_menu, menu );

        if ( showShareAction )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( null != shareItem )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( null != shareItem )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        result = super.onCreateOptionsMenu( inflater, menu, true );
        return result;
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if ( null != pendingTask )
        {
            pendingTask.cancel( true );
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Share text comes from the service's now-playing text and current
     * URI while the service is active, otherwise from the playlist's current item; the app name is
     * the last fallback. Refresh saves the scroll position first and then expands. The repeat
     * items call setRepeatMode with no toast. goto_current_track opens the episode screen for the
     * playing row.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean result = true;

        switch ( item.getItemId() )
        {
            case R.id.preferences :
            {
                Intent prefIntent = new Intent( this, PodcastPreferences.class );
                startActivity( prefIntent );
                break;
            }

            case R.id.share :
            {
                String message = "";

                if ( ( null != audioService ) && audioService.isActive() )
                {
                    String itemTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is skipped, so the message never reads "listening
                    // to" a missing track. Example: text "Ep 1" and URI "u" give listening_to("Ep
                    // 1") + " u".
                    if ( ( null != itemTitle ) && ( itemTitle.length() > 0 )
                            && !itemTitle.equals( getString( R.string.no_track ) ) )
                    {
                        message = getString( R.string.listening_to, itemTitle );
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if ( null != trackItem )
                    {
                        if ( message.length() > 0 )
                        {
                            message += ' ';
                        }
                        message += trackItem.uri;
                    }
                }
                else
                {
                    // An index of -1 means no current track, and the message stays empty for the
                    // fallback below.
                    if ( ( null != playlist ) && ( playlist.getCurrentIndex() != -1 ) )
                    {
                        message = buildNowPlayingText( playlist.getCurrentItem() );
                    }
                }

                if ( message.length() == 0 )
                {
                    message = getString( R.string.listening_to, AnalyticsIds.getName( this, toolbarSwatch ) );
                }

                Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, message );
                startActivity( shareIntent );
                break;
            }

            case R.id.stop :
            {
                if ( null != audioService )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            }

            // The scroll position is saved before expanding, so refreshList can restore it when
            // the EXPANDED broadcast arrives.
            case R.id.refresh :
            {
                savePreferences();

                expandPlaylist();

                String analyticsEvent = logPlaylistEvent();
                String analyticsData = getActivityTitleForAnalytics();
                break;
            }

            case R.id.shuffle_mode_on :
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = super.onOptionsItemSelected( item );
                break;
            }

            case R.id.shuffle_mode_off :
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = super.onOptionsItemSelected( item );
                break;
            }

            case R.id.repeat_mode_off :
            {
                if ( null != playlist )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                }
                else
                {
                    result = super.onOptionsItemSelected( item );
                }
                break;
            }

            case R.id.repeat_mode_single :
            {
                if ( null != playlist )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                }
                else
                {
                    result = super.onOptionsItemSelected( item );
                }
                break;
            }

            case R.id.repeat_mode_all :
            {
                if ( null != playlist )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                }
                else
                {
                    result = super.onOptionsItemSelected( item );
                }
                break;
            }

            // The menu item opens the episode screen only while the service plays this playlist
            // and a track is selected; otherwise a toast reports that there is no current track.
            case R.id.goto_current_track :
            {
                boolean canGo = false;
                int trackIndex = -1;

                if ( ( null != playlist ) && ( null != audioService ) )
                {
                    boolean canUseExisting = playlist.isSameAs( audioService.getPlaylist() );
                    trackIndex = playlist.getCurrentIndex();

                    if ( canUseExisting && ( trackIndex != -1 ) )
                    {
                        canGo = true;
                    }
                }

                if ( canGo )
                {
                    Intent detailIntent = new Intent( this, Podcast28559_Episode.class );
                    detailIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    detailIntent.putExtra( "TRACK_INDEX", trackIndex );

                    // The episode activity reads the playlist from the manager's current-playlist
                    // slot, so it is set right before launch.
                    Podcast28559_PlaylistManager.setCurrentPlaylist( playlist );
                    startActivity( detailIntent );
                }
                else
                {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }
                break;
            }

            default :
            {
                result = super.onOptionsItemSelected( item );
                break;
            }
        }

        return result;
    }



    @SuppressWarnings( "deprecation" )
    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving in onPause stores the scroll position and the current track whenever the activity
        // leaves the foreground.
        savePreferences();

        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. Because preparation runs on every show,
     * including when the platform restores managed dialogs after recreation, a restored
     * pendingItem starts a fresh fetch here.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        // track info
        if ( id == DIALOG_TRACK_INFO )
        {
            if ( showingTrackInfo )
            {
                if ( null != trackInfoView )
                {
                    TextView textView;
                    View headingView;
                    View lineView;

                    textView = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if ( null != textView )
                    {
                        // An empty or missing title shows the track_has_no_title text instead.
                        if ( ( null != trackInfoTitle ) && ( trackInfoTitle.length() > 0 ) )
                        {
                            textView.setText( trackInfoTitle );
                        }
                        else
                        {
                            textView.setText( getString( R.string.track_has_no_title ) );
                        }
                    }

                    // Artist, album, year, stream status and description each follow one pattern:
                    // heading, divider and text become visible when the value is non-empty, and
                    // all three are set to GONE otherwise.
                    headingView = trackInfoView.findViewById( R.id.artist_heading );
                    lineView = trackInfoView.findViewById( R.id.artist_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                    if ( ( null != trackInfoArtist ) && ( trackInfoArtist.length() > 0 ) )
                    {
                        if ( null != headingView )
                        {
                            headingView.setVisibility( View.VISIBLE );
                        }

                        if ( null != lineView )
                        {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if ( null != textView )
                        {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( null != headingView )
                        {
                            headingView.setVisibility( View.GONE );
                        }

                        if ( null != lineView )
                        {
                            lineView.setVisibility( View.GONE );
                        }

                        if ( null != textView )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    headingView = trackInfoView.findViewById( R.id.album_heading );
                    lineView = trackInfoView.findViewById( R.id.album_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.album_text );
                    if ( ( null != trackInfoAlbum ) && ( trackInfoAlbum.length() > 0 ) )
                    {
                        if ( null != headingView )
                        {
                            headingView.setVisibility( View.VISIBLE );
                        }

                        if ( null != lineView )
                        {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if ( null != textView )
                        {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( null != headingView )
                        {
                            headingView.setVisibility( View.GONE );
                        }

                        if ( null != lineView )
                        {
                            lineView.setVisibility( View.GONE );
                        }

                        if ( null != textView )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    headingView = trackInfoView.findViewById( R.id.year_heading );
                    lineView = trackInfoView.findViewById( R.id.year_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.year_text );
                    if ( ( null != trackInfoYear ) && ( trackInfoYear.length() > 0 ) )
                    {
                        if ( null != headingView )
                        {
                            headingView.setVisibility( View.VISIBLE );
                        }

                        if ( null != lineView )
                        {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if ( null != textView )
                        {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( null != headingView )
                        {
                            headingView.setVisibility( View.GONE );
                        }

                        if ( null != lineView )
                        {
                            lineView.setVisibility( View.GONE );
                        }

                        if ( null != textView )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                    lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( ( null != trackInfoShoutcast ) && ( trackInfoShoutcast.length() > 0 ) )
                    {
                        if ( null != headingView )
                        {
                            headingView.setVisibility( View.VISIBLE );
                        }

                        if ( null != lineView )
                        {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if ( null != textView )
                        {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( null != headingView )
                        {
                            headingView.setVisibility( View.GONE );
                        }

                        if ( null != lineView )
                        {
                            lineView.setVisibility( View.GONE );
                        }

                        if ( null != textView )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    headingView = trackInfoView.findViewById( R.id.description_heading );
                    lineView = trackInfoView.findViewById( R.id.description_line );
                    textView = (TextView)trackInfoView.findViewById( R.id.description_text );
                    if ( ( null != trackInfoDescription ) && ( trackInfoDescription.length() > 0 ) )
                    {
                        if ( null != headingView )
                        {
                            headingView.setVisibility( View.VISIBLE );
                        }

                        if ( null != lineView )
                        {
                            lineView.setVisibility( View.VISIBLE );
                        }

                        if ( null != textView )
                        {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            if ( null != scrollView )
                            {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling before layout would be clamped to the old height.
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if ( null != headingView )
                        {
                            headingView.setVisibility( View.GONE );
                        }

                        if ( null != lineView )
                        {
                            lineView.setVisibility( View.GONE );
                        }

                        if ( null != textView )
                        {
                            textView.setVisibility( View.GONE );
                        }
                    }
                }
            }
        }
        else if ( id == DIALOG_TRACK_INFO_PROGRESS )
        {
            // The progress dialog launches one of three fetches: stream status for live streams,
            // metadata from an asset file descriptor for bundled items, or DownloadInfoTask for
            // remote items. Each one stores its task in pendingTask.
            final AudioItem item = pendingItem;
            if ( null != item )
            {
                if ( item.type.isLiveStream() )
                {
                    // Live streams whose URI matches lastBadHtml skip the network call and go
                    // straight to the empty-info dialog.
                    if ( isNewBadHtml( item.uri ) )
                    {
                        pendingItem = item;

                        StreamInfoTask.ExpandListener callback = new StreamInfoTask.ExpandListener()
                        {
                            @Override
                            public void onShoutcastInfo( final ShoutcastInfo info )
                            {
                                showTrackInfo( item, info );
                            }

                            @Override
                            public void onError( String message, int code )
                            {
                                // A status page that could not be read is not fetched again for this URI.
                                lastBadHtml = message;
                                showTrackInfo( item, ShoutcastInfo.empty() );
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask( callback );
                        pendingTask = streamInfoTask;

                        streamInfoTask.execute( item.uri );
                    }
                    else
                    {
                        showTrackInfo( item, ShoutcastInfo.empty() );
                    }
                }
                else
                {
                    pendingItem = item;

                    // The metadata callback may arrive off the main thread, so it posts the dialog
                    // swap through handler.
                    MetadataListener callback = new MetadataListener()
                    {
                        @Override
                        public void onMetadataLoaded( final TrackInfo tags )
                        {
                            if ( null != handler )
                            {
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        pendingTask = null;
                                        pendingItem = null;

                                        Podcast28559. this.removeDialog( DIALOG_TRACK_INFO_PROGRESS );
                                        // The task hands TrackInfo.empty() when the file could
                                        // not be read; compared by reference.
                                        if ( ( null != tags ) && ( tags != TrackInfo.empty() ) )
                                        {
                                            // Title, album, artist and year have their own rows.
                                            // Every other non-empty tag becomes one
                                            // metadata_tag_format line in the Shoutcast section,
                                            // joined with the platform line separator.
                                            trackInfoTitle = tags.title;
                                            trackInfoAlbum = tags.album;
                                            trackInfoArtist = tags.artist;
                                            trackInfoYear = tags.year;

                                            // The second part of each line comes from the tag.
                                            // Example: genre "Talk" and no composer give one line,
                                            // metadata_tag_format("Genre", "Talk"); with both tags
                                            // set, two lines joined by the separator.
                                            final String lineSeparator = System.getProperty( "line.separator" );

                                            String buffer = "";

                                            for ( String[] entry : new String[][] { { "Genre", tags.genre }, { "Composer", tags.composer } } )
                                            {
                                                String key = entry[0];
                                                String value = entry[1];

                                                if ( null != value )
                                                {
                                                    if ( value.length() > 0 )
                                                    {
                                                        if ( buffer.length() > 0 )
                                                        {
                                                            buffer += lineSeparator;
                                                        }

                                                        buffer += getString( R.string.metadata_tag_format, key, value );
                                                    }
                                                }
                                            }

                                            if ( buffer.length() > 0 )
                                            {
                                                trackInfoShoutcast = buffer;
                                            }
                                            else
                                            {
                                                trackInfoShoutcast = "";
                                            }
                                        }
                                        else
                                        {
                                            // Unreadable tags fall back to the item's title and
                                            // hide the artist, album and year rows.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = null;
                                            trackInfoArtist = null;
                                            trackInfoYear = null;
                                        }

                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                } );
                            }
                        }
                    };

                    if ( item.isAsset() )
                    {
                        ShoutcastTask metaDataLoader = new ShoutcastTask( callback );
                        pendingTask = metaDataLoader;
                        AssetFileDescriptor afd = null;

                        try
                        {
                            // Asset paths are relative to the playlist folder when the folder is
                            // set. Example: folder "pod" and uri "a.mp3" open "pod/a.mp3".
                            String assetName = item.uri;
                            String assetFolder = playlist.folder;
                            AssetManager assetManager = getAssets();

                            if ( ( null != assetFolder ) && !"".equals( assetFolder ) )
                            {
                                assetName = assetFolder + "/" + assetName;
                            }

                            afd = assetManager.openFd( assetName );
                        }
                        catch ( IOException e )
                        {
                            // A missing asset clears the pending state, removes the progress
                            // dialog and shows an error toast; afd stays null, so the task is
                            // never executed.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if ( null != handler )
                            {
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Podcast28559. this.removeDialog( DIALOG_TRACK_INFO_PROGRESS );
                                        Toast.makeText( Podcast28559.this, R.string.error_getting_track_info, Toast.LENGTH_LONG ).show();
                                    }
                                } );
                            }
                        }

                        if ( afd != null )
                        {
                            metaDataLoader.execute( afd );
                        }
                    }
                    else
                    {
                        DownloadInfoTask downloader = new DownloadInfoTask( callback );
                        pendingTask = downloader;
                        downloader.execute( item.uri );
                    }

                }
            }
            else
            {
                // No pending item, for example after a cancelled fetch: the progress dialog is
                // removed in a posted step instead of during preparation.
                if ( null != handler )
                {
                    handler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Podcast28559. this.removeDialog( DIALOG_TRACK_INFO_PROGRESS );
                        }
                    } );
                }
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds content equal to this playlist and
     * a track index is set, which is the same test that onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        boolean showItem;
        MenuItem menuItem;

        menuItem = menu.findItem( R.id.goto_current_track );
        if ( null != menuItem )
        {
            if ( ( null != playlist ) && ( null != audioService ) )
            {
                boolean canUseExisting = playlist.isSameAs( audioService.getPlaylist() );
                int trackIndex = playlist.getCurrentIndex();

                showItem = ( canUseExisting && ( trackIndex != -1 ) );
            }
            else
            {
                showItem = false;
            }

            menuItem.setVisible( showItem );
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * The request codes equal the PERMISSION_REQUEST_* values passed by
     * checkStoragePermissionAndRun. The row comes from pendingPermissionTypeId, because the
     * callback carries no row. An empty result array means the request was cancelled, and nothing
     * runs.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        switch ( requestCode )
        {
            case PERMISSION_REQUEST_RINGTONE :
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setAsRingtone( pendingPermissionTypeId, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION :
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setAsRingtone( pendingPermissionTypeId, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM :
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setAsRingtone( pendingPermissionTypeId, RingtoneManager.TYPE_ALARM );
                }
                break;
            }

            default :
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }

        // The pending pair is cleared after every result, including codes this class did not send.
        pendingPermissionType = -1;
        pendingPermissionTypeId = -1;
    }

    /**
     * After returning to an expandable playlist, the playlist is refreshed from the manager's last
     * state. EXPANDED leads to a fresh expansion, and SAVED to a reload with a 24-hour max age;
     * other states do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Podcast28559_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate reads back. The info dialog's scroll offset is read from its
     * ScrollView only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        super.onSaveInstanceState( savedInstanceState );

        // A non-null pendingItem is written only when present; onCreate reads it back and, when it
        // finds one, treats the info lookup as unfinished.
        if ( null != pendingItem )
        {
            savedInstanceState.putParcelable( "GettingTrackInfo", pendingItem );
        }

        savedInstanceState.putString( "LastBad7Html", lastBadHtml );

        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        if ( showingTrackInfo )
        {
            if ( trackInfoView != null )
            {
                View scrollView = trackInfoView.findViewById( R.id.scrollview );
                if ( null != scrollView )
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }

        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

        savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );

        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        savedInstanceState.putString( "StatusText", statusText );
    }

    /**
     * Binds the audio and cache services and registers the four receivers. Each step has a
     * matching undo in onStop, and each is guarded so that repeated starts do not bind or register
     * twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode( this );

        startAudioService();

        // The binding flag is set before bindService, so a second onStart during a pending bind
        // does not issue another one.
        if ( !cacheServiceBound && !cacheServiceBinding )
        {
            cacheServiceBinding = true;

            Intent intent = new Intent( "com.mivorio.dev245803.app709825.AudioCache.action.START", null, this, AudioCacheService. class );
            bindService( intent, cacheServiceConnection, BIND_AUTO_CREATE );
        }

        // The cache receiver covers every cache broadcast this screen reacts to: status changes,
        // downloads finished or already present, deletions, cache file loads, cancellations and
        // errors.
        if ( null == audioCacheServiceReceiver )
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction( "com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED" );
            filter.addAction( "com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED" );
            filter.addAction( "com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if ( null != audioCacheServiceReceiver )
            {
                registerReceiver( audioCacheServiceReceiver, filter );
            }
        }

        // Audio service broadcasts reach AudioServiceReceiver, which ignores them unless the
        // service plays this playlist.
        if ( null == audioServiceReceiver )
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction( "com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev245803.app709825.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( null != audioServiceReceiver )
            {
                registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( null == setRingtoneReceiver )
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction( "com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev245803.app709825.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( null != setRingtoneReceiver )
            {
                registerReceiver( setRingtoneReceiver, filter );
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if ( null == playlistManagerReceiver )
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction( "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( null != playlistManagerReceiver )
            {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }
    }

    /**
     * Undoes onStart in reverse, after saving an expandable playlist when the manager is not
     * already saving or expanding it. The cached view references are dropped and the spinner is
     * hidden, so the next start looks up fresh views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable && !Podcast28559_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        if ( null != cacheUpdateTask )
        {
            cacheUpdateTask.cancel( true );
            cacheUpdateTask = null;
        }

        // Unbinding covers a bind that is still pending as well as a live one, because bindService
        // has already registered the connection.
        if ( audioBound || audioBindRequested )
        {
            unbindService( audioServiceConnection );
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter loses its cache store before the unbind, so rows do not read from a service
        // that is going away.
        PodcastListAdapter adapter = (PodcastListAdapter ) recyclerView.getAdapter();
        if ( null != adapter )
        {
            adapter.setCacheStore( (CacheStore)null );
        }

        if ( cacheServiceBound || cacheServiceBinding )
        {
            unbindService( cacheServiceConnection );
            cacheServiceBound = cacheServiceBinding = false;
        }

        if ( null != audioCacheServiceReceiver )
        {
            unregisterReceiver( audioCacheServiceReceiver );
            audioCacheServiceReceiver = null;
        }

        if ( null != audioServiceReceiver )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( null != setRingtoneReceiver )
        {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( null != playlistManagerReceiver )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A foreground of -1 means no colour, and the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int foreground, int background)
    {
        if ( foreground != -1 )
        {
            toolbarColor = foreground;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Starts the refresh spinner, or defers it through startProgressWhenReady until
     * onCreateOptionsMenu has the refresh item.
     */
    private void showRefreshProgress()
    {
        if ( null != refreshMenuItem )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu rebuilt later does not restart the spinner.
     */
    private void hideRefreshProgress()
    {
        if ( null != refreshMenuItem )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }

        startProgressWhenReady = false;
    }

    /**
     * Hands the playlist to the manager's current-playlist slot and asks the manager service to
     * write it to PLAYLIST_FILENAME; the PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast28559_PlaylistManager. class );

        intent.putExtra( "com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

        Podcast28559_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    /**
     * Binds, without starting, the audio service with player type 2; the connection callback then
     * pairs playlists. The two flags prevent a second bind while one is pending or live.
     */
    private void startAudioService()
    {
        if ( !( audioBound || audioBindRequested ) )
        {
            audioBindRequested = true;

            Intent intent = new Intent( AUDIO_SERVICE_ACTION, null, this, AudioService. class );
            intent.putExtra( "com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2 );
            bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }









    // constants
    private static final int    MENU_CALLBACK_SET_AS_RINGTONE = 1;
    /**
     * Context-menu group IDs. onCreateEpisodeContextMenu puts the action in the group and the row
     * in the item ID, and onContextItemSelected switches on the group.
     */
    private static final int    MENU_CALLBACK_SET_AS_NOTIFICATION = 2;
    private static final int    MENU_CALLBACK_SET_AS_ALARM = 3;
    private static final int    MENU_CALLBACK_SHARE = 4;
    private static final int    MENU_CALLBACK_VIEW_INFO = 6;

    private static final int    MENU_CALLBACK_DOWNLOAD_YES_AUTOPLAY = 11;
    private static final int    MENU_CALLBACK_DOWNLOAD_NO_AUTOPLAY = 12;
    private static final int    MENU_CALLBACK_CANCEL_DOWNLOAD = 13;
    private static final int    MENU_CALLBACK_STREAM = 14;
    private static final int    MENU_CALLBACK_PLAY = 15;
    private static final int    MENU_CALLBACK_PAUSE = 16;
    private static final int    MENU_CALLBACK_STOP = 17;
    private static final int    MENU_CALLBACK_REWIND = 18;
    private static final int    MENU_CALLBACK_DELETE = 19;

    /**
     * Request codes for the storage permission. They share the values 1 to 3 with the first menu
     * IDs, but the two sets are used by separate callbacks.
     */
    private static final int    PERMISSION_REQUEST_RINGTONE = 1;
    private static final int    PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int    PERMISSION_REQUEST_ALARM = 3;

    /**
     * IDs for the managed dialogs, passed to showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int    DIALOG_TRACK_INFO = 2;
    private static final int    DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int    WRITE_SETTINGS_REQUEST = 50;

    private static final String AUDIO_SERVICE_ACTION = "com.mivorio.dev245803.app709825.audio.action.START";
    /**
     * File names shared with the manager and cache services: the playlist file for load and save,
     * and the cache file chosen by selectCache and matched in the LOADED broadcast.
     */
    private static final String PLAYLIST_FILENAME = "Podcast28559_playlist.json";
    private static final String CACHE_FILENAME = "Podcast28559_cache.dat";

    private static final String PLAYLIST_STORAGE_PATH = "Podcast28559/podcast_playlist_709825_245803_28559";
    private static final String EPISODE_ITEM_CLASS = "com.mivorio.dev245803.app709825.Podcast28559_Episode";

    /**
     * Expansion happens only on request, from the refresh item, onRestart or a failed load, never
     * on its own.
     */
    private static final Playlist.ExpandMode EXPAND_MODE = Playlist.ExpandMode.MANUAL;

    /**
     * Receives the ringtone-set and ringtone-error broadcasts from SetRingtoneService while the
     * activity is started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( !"com.mivorio.dev245803.app709825.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.mivorio.dev245803.app709825.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Takes the playlist manager's results. A loaded or expanded playlist replaces the working
     * playlist, resets repeat to OFF, takes the play order, syncs with the service and redraws. A
     * playlist that failed to load starts an expansion. An expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            boolean restartService = false;

            Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode newShuffleMode = null;

            if ( "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before `playlist` is replaced: the service is re-pointed only when it
                // had no playlist or held content equal to the old list.
                restartService = ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSameAs( playlist ) );
                newRepeatMode = Playlist.RepeatMode.OFF;
                newShuffleMode = getPlayOrder();

                Playlist tempPlaylist = Podcast28559_PlaylistManager.getCurrentPlaylist();
                if ( null != tempPlaylist )
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // syncServicePlaylist carries the service's current track over to the new list
                    // before refreshList redraws it.
                    syncServicePlaylist( playlist );
                    refreshList();
                    // A loaded playlist is saved back right away; an expanded one was already
                    // requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if ( restartService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ( "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No saved playlist could be loaded, so the playlist is rebuilt by expansion.
                expandPlaylist();
            }
            else if ( "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                restartService = ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSameAs( playlist ) );
                newRepeatMode = Playlist.RepeatMode.OFF;
                newShuffleMode = getPlayOrder();

                Playlist tempPlaylist = Podcast28559_PlaylistManager.getCurrentPlaylist();
                if ( null != tempPlaylist )
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist( playlist );
                    refreshList();

                    if ( restartService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager has no playlist to hand over.
                hideRefreshProgress();
            }
            else if ( "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.mivorio.dev245803.app709825.Podcast28559.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status travels as an enum name and is turned back into PlaylistStatus with
                // valueOf.
                String statusToken = intent.getStringExtra( "com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS" );
                if ( statusToken != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusToken );

                    switch ( status )
                    {
                        case ERROR_EXPANDING :
                        {
                            hideRefreshProgress();
                            break;
                        }
                        default :
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: it redraws rows on state changes, starts autoplay after
     * a download, reports deletions and errors, and reruns the reconciliation when this activity's
     * cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals( action ) || "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.mivorio.dev245803.app709825.extra.FROM_URI" );
                if ( ( null != fromUri ) && ( fromUri.length() > 0 ) )
                {
                    // A URI that is not in this playlist gives -1, and then neither autoplay nor
                    // the deletion toast happens.
                    int trackNumber = playlist != null ? playlist.indexOfUri( fromUri ) : -1;

                    if ( ( trackNumber != -1 ) && intent.getBooleanExtra( "com.mivorio.dev245803.app709825.extra.AUTOPLAY", false ) )
                    {
                        // The playlist is handed to the service, when connected, so TRACK_INDEX
                        // refers to this list.
                        if ( audioService != null )
                        {
                            audioService.setPlaylist( playlist );
                            audioService.playerType = 2;
                            audioService.setUseCache( true );
                        }

                        // The play intent names AudioService directly, because audioService may
                        // still be null here.
                        Intent playIntent = new Intent( "com.mivorio.dev245803.app709825.audio.action.PLAY", null, Podcast28559. this, AudioService. class );
                        playIntent.putExtra( "com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackNumber );
                        playIntent.putExtra( "com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2 );

                        startService( playIntent );
                        // Makes sure a binding exists, so the connection callback can pair the
                        // playlists.
                        startAudioService();
                    }
                }
            }
            else if ( "com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals( action ) )
            {
                String fromUri = intent.getStringExtra( "com.mivorio.dev245803.app709825.extra.FROM_URI" );
                if ( ( null != fromUri ) && ( fromUri.length() > 0 ) )
                {
                    int trackNumber = playlist != null ? playlist.indexOfUri( fromUri ) : -1;
                    if ( trackNumber != -1 )
                    {
                        Toast.makeText( Podcast28559. this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( "com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals( action ) )
            {
                String filename = intent.getStringExtra( "com.mivorio.dev245803.app709825.extra.FILENAME" );
                if ( filename != null )
                {
                    // Only this activity's cache file triggers the reconciliation; loads of other
                    // file names are ignored.
                    if ( filename.equals( CACHE_FILENAME ) )
                    {
                        if ( null != cacheUpdateTask )
                        {
                            cacheUpdateTask.cancel( true );
                        }
                        cacheUpdateTask = new CacheUpdateTask();
                        if ( null != cacheUpdateTask )
                        {
                            cacheUpdateTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( null != adapter )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals( action ) )
            {
            }
            else if ( "com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals( action ) )
            {
                // A null or empty error message shows no toast.
                String error = intent.getStringExtra( "com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE" );

                if ( null != error )
                {
                    if ( error.length() > 0 )
                    {
                        Toast.makeText( Podcast28559. this, error, Toast.LENGTH_LONG ).show();
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the list and the progress views, but only while the
     * service plays this playlist; broadcasts about any other playlist are dropped before the
     * action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( isPlayingThisPlaylist() )
            {
                if ( "com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String state = intent.getStringExtra( "com.mivorio.dev245803.app709825.extra.STATE" );
                    int playerType = intent.getIntExtra( "com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0 );

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ( "com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    // The position extra defaults to 0 when missing and drives the seek bar and
                    // the formatted time label.
                    if ( null != seekBar )
                    {
                        int position = intent.getIntExtra( "com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0 );

                        seekBar.setProgress( position );

                        String timeString = TimeFormatter.formatMillis( position );

                        if ( null == timeCurrentView )
                        {
                            timeCurrentView = (TextView)findViewById( R.id.time_current );
                        }

                        if ( null != timeCurrentView )
                        {
                            timeCurrentView.setText( timeString );
                        }
                    }
                }
                else if ( "com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                }
                else if ( "com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals( action ) )
                {
                }
                else if ( "com.mivorio.dev245803.app709825.broadcast.ERROR".equals( action ) )
                {
                    // Playback errors replace the status text; setStatusText keeps them for
                    // recreation.
                    String error = intent.getStringExtra( "com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE" );

                    if ( null != error )
                    {
                        setStatusText( error );
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist row's cache record in line with the files on disk
     * and with what the service is playing. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        public CacheUpdateTask()
        {
        }

        @Override
        protected Object doInBackground( Object[] params )
        {
            // The fields are read once into locals, so the whole pass uses one playlist and one
            // pair of services even if the activity swaps them meanwhile.
            final Playlist playlist = Podcast28559.this.playlist;
            final AudioCacheService audioCacheService = Podcast28559.this.audioCacheService;
            final AudioService audioService = Podcast28559.this.audioService;
            boolean dirty = false;

            if ( ( playlist != null ) && ( audioCacheService != null ) )
            {
                // When NetworkPolicy does not allow verifying downloads, canUseFile is false and
                // every record marked as downloaded is reset to not downloaded.
                boolean canCheckFiles = NetworkPolicy.canVerifyDownloads();
                boolean autoDownloadEnabled = NetworkPolicy.isAutoDownloadEnabled();

                if ( audioService != null )
                {
                    boolean canUseExisting = playlist.isSameAs( audioService.getPlaylist() );
                    // AudioItem.empty() stands in when the service plays other content, so no row
                    // matches as the current track.
                    AudioItem audioItem = canUseExisting ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();

                    for ( int index = 0; index < trackCount; index++ )
                    {
                        // Cancellation is checked once per row, so a restarted pass stops at the
                        // next track.
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem trackItem = playlist.getItem( index );
                        if ( null != trackItem )
                        {
                            String trackUri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.matches( audioItem );

                            if ( audioCacheService.contains( trackUri ) )
                            {
                                CacheItem cacheItem = audioCacheService.getItem( trackUri );

                                if ( cacheItem.downloaded )
                                {
                                    boolean canUseFile = canCheckFiles && fileExistsInCache( trackUri );

                                    if ( !canUseFile )
                                    {
                                        audioCacheService.putBoolean( trackUri, false );
                                        dirty = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only with auto-download on, and
                                // only when they are remote and not live streams.
                                if ( autoDownloadEnabled && ( cacheState == CacheItem.CacheState.QUEUED ) )
                                {
                                    if ( trackItem.isRemote() && !trackItem.type.isLiveStream() )
                                    {
                                        audioCacheService.startDownload( trackItem.uri, false, false );
                                    }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING record on any row other than the
                                    // service's current one is reset to STOPPED. Example: row 5
                                    // still says PLAYING after the service moved to row 2, so row
                                    // 5 becomes STOPPED.
                                    if ( ( cacheState == CacheItem.CacheState.PLAYING ) || ( cacheState == CacheItem.CacheState.STREAMING ) )
                                    {
                                        if ( !canUseExisting || !isCurrentTrack )
                                        {
                                            audioCacheService.putType( trackUri, CacheItem.CacheState.STOPPED );
                                            dirty = true;
                                        }
                                    }
                                }
                            }

                            // The current row gets the service's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the record as it is.
                            if ( canUseExisting && isCurrentTrack )
                            {
                                if ( audioService.isPlaying() )
                                {
                                    if ( audioService.isStreaming() )
                                    {
                                        audioCacheService.putType( trackUri, CacheItem.CacheState.STREAMING );
                                        dirty = true;
                                    }
                                    else
                                    {
                                        audioCacheService.putType( trackUri, CacheItem.CacheState.PLAYING );
                                        dirty = true;
                                    }
                                }
                                else if ( audioService.isPaused() )
                                {
                                    audioCacheService.putType( trackUri, CacheItem.CacheState.PAUSED );
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service bound, only the downloaded-file check runs.
                    int trackCount = playlist.size();

                    for ( int index = 0; index < trackCount; index++ )
                    {
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem trackItem = playlist.getItem( index );
                        if ( null != trackItem )
                        {
                            String trackUri = trackItem.uri;

                            if ( audioCacheService.contains( trackUri ) && audioCacheService.getItem( trackUri ).downloaded
                                    && !( canCheckFiles && fileExistsInCache( trackUri ) ) )
                            {
                                audioCacheService.putBoolean( trackUri, false );
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if ( playlist != null )
                {
                    AudioCacheService service = audioCacheService;
                }
            }

            return dirty;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute( Object result )
        {
            // The result is the Boolean returned by doInBackground.
            Boolean dirty = (Boolean)result;

            // A cancelled pass does not redraw, because a newer pass replaces it.
            if ( !isCancelled() )
            {
                if ( dirty )
                {
                    if ( null != recyclerView )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( null != adapter )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Podcast28559_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Opens the episode screen for a row. Negative positions such as NO_POSITION are ignored. The
     * playlist is published to the manager first, because the episode screen reads it from there.
     * The launch goes through AdHelper.showInterstitial, with the intent wrapped in
     * DeferredIntentLaunch.
     */
    @Override
    public void onEpisodeClick(int position)
    {
        if ( position >= 0 )
        {
            Intent detailIntent = new Intent( this, Podcast28559_Episode.class );
            detailIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            detailIntent.putExtra( "TRACK_INDEX", position );

            Podcast28559_PlaylistManager.setCurrentPlaylist( playlist );

            AdHelper.showInterstitial( this, new DeferredIntentLaunch(this, detailIntent) );
        }
    }

    /**
     * Builds one row's context menu for onContextItemSelected. Remote items that are not cached
     * get streaming-oriented entries; cached or local items get play, transport and delete
     * entries. Without the cache service only share can be added, and an invalid row adds nothing.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, final int clickPosition)
    {
        if ( playlist != null && playlist.isValidIndex( clickPosition ) )
        {
            AudioItem audioItem = playlist.getItem( clickPosition );
            if ( audioItem != null )
            {
                menu.setHeaderTitle( audioItem.title );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( audioCacheService != null )
            {
                // This branch covers items that are remote, not local and not yet cached.
                if ( ( audioItem != null ) && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.isCached( audioItem.uri ) )
                {
                    if ( debugMode )
                    {
                        if ( isIdle( audioItem.uri ) )
                        {
                            if ( audioCacheService.getType( audioItem.uri ) != CacheItem.CacheState.STREAMING )
                            {
                                menu.add( MENU_CALLBACK_DOWNLOAD_YES_AUTOPLAY, clickPosition, 0, R.string.audio_context_menu_download_and_play );
                            }
                            menu.add( MENU_CALLBACK_DOWNLOAD_NO_AUTOPLAY, clickPosition, 0, R.string.audio_context_menu_download );
                        }
                    }

                    if ( isDownloadInProgress( audioItem.uri ) )
                    {
                        menu.add( MENU_CALLBACK_CANCEL_DOWNLOAD, clickPosition, 0, R.string.audio_context_menu_cancel_download );
                    }

                    if ( canStream( audioItem.uri ) )
                    {
                        menu.add( MENU_CALLBACK_STREAM, clickPosition, 0, R.string.audio_context_menu_stream );
                    }

                    boolean canUseExisting = ( ( audioService != null ) && playlist.isSameAs( audioService.getPlaylist() ) );
                    boolean isSelected = ( canUseExisting && playlist.isCurrentIndex( clickPosition ) );

                    // isSelected already implies a connected service that plays this playlist with
                    // this row current.
                    if ( isSelected && audioService.isPlaying() )
                    {
                        menu.add( MENU_CALLBACK_PAUSE, clickPosition, 0, R.string.audio_context_menu_pause );
                    }

                    // might have paused the selected track
                    if ( isSelected && ( audioService.isPlaying() || audioService.isPaused() ) )
                    {
                        menu.add( MENU_CALLBACK_STOP, clickPosition, 0, R.string.audio_context_menu_stop );

                        if ( ( audioService != null ) && ( audioService.getPosition() > 0 ) )
                        {
                            menu.add( MENU_CALLBACK_REWIND, clickPosition, 0, R.string.audio_context_menu_rewind );
                        }
                    }
                    else
                    {
                        // Rewind is offered for rows that are not playing when a saved position
                        // above 0 exists.
                        int seekPos = audioCacheService.getInt( audioItem.uri );
                        if ( seekPos > 0 )
                        {
                            menu.add( MENU_CALLBACK_REWIND, clickPosition, 0, R.string.audio_context_menu_rewind );
                        }
                    }
                }
                else
                {
                    boolean canUseExisting = ( ( audioService != null ) && playlist.isSameAs( audioService.getPlaylist() ) );
                    boolean isSelected = ( canUseExisting && playlist.isCurrentIndex( clickPosition ) );
                    // This branch reads the playlist's own playback state, which
                    // syncServicePlaylist copies from the service, instead of asking the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Play is offered unless this row is the current one and already Playing.
                    if ( !isSelected || ( playbackState != AudioService.PlaybackState.Playing ) )
                    {
                        menu.add( MENU_CALLBACK_PLAY, clickPosition, 0, R.string.audio_context_menu_play );
                    }

                    if ( isSelected )
                    {
                        if ( ( playbackState == AudioService.PlaybackState.Playing ) || ( playbackState == AudioService.PlaybackState.Preparing ) )
                        {
                            menu.add( MENU_CALLBACK_PAUSE, clickPosition, 0, R.string.audio_context_menu_pause );
                        }

                        // Stop is offered for the current row in any state except Stopped, so a
                        // paused row can still be stopped.
                        if ( playbackState != AudioService.PlaybackState.Stopped )
                        {
                            menu.add( MENU_CALLBACK_STOP, clickPosition, 0, R.string.audio_context_menu_stop );
                        }

                        if ( ( audioService != null ) && ( audioService.getPosition() > 0 ) )
                        {
                            menu.add( MENU_CALLBACK_REWIND, clickPosition, 0, R.string.audio_context_menu_rewind );
                        }
                    }
                    else
                    {
                        int seekPos = audioCacheService.getInt( audioItem.uri );
                        if ( seekPos > 0 )
                        {
                            menu.add( MENU_CALLBACK_REWIND, clickPosition, 0, R.string.audio_context_menu_rewind );
                        }
                    }

                    // Delete appears only when the file is cached; local, uncached items reach
                    // this branch without it.
                    if ( ( audioItem != null ) && audioCacheService.isCached( audioItem.uri ) )
                    {
                        menu.add( MENU_CALLBACK_DELETE, clickPosition, 0, R.string.audio_context_menu_delete );
                    }
                }
            }

            if ( shareAllowed )
            {
                menu.add( MENU_CALLBACK_SHARE, clickPosition, 0, R.string.audio_context_menu_share );
            }

        }
    }

    /**
     * True when the cache records the URI in none of the QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING states; false when the cache service is not bound. It gates the download entries.
     */
    private boolean isIdle(String uri)
    {
        boolean result;
        if ( audioCacheService != null )
        {
            CacheItem.CacheState type = audioCacheService.getType( uri );
            result =( ( type != CacheItem.CacheState.QUEUED ) && ( type != CacheItem.CacheState.DOWNLOADING ) &&
                    ( type != CacheItem.CacheState.DOWNLOADED ) && ( type != CacheItem.CacheState.PLAYING ) );
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * True only while the cache reports DOWNLOADING for the URI; false when the cache service is
     * not bound.
     */
    private boolean isDownloadInProgress(String uri)
    {
        return ( audioCacheService != null ) && ( audioCacheService.getType( uri ) == CacheItem.CacheState.DOWNLOADING );
    }

    /**
     * Like isIdle, but STREAMING takes the place of QUEUED: a queued item can still be streamed,
     * while a streaming one gets no second stream entry.
     */
    private boolean canStream(String uri)
    {
        boolean result;
        if ( audioCacheService != null )
        {
            CacheItem.CacheState type = audioCacheService.getType( uri );
            result =( ( type != CacheItem.CacheState.STREAMING ) && ( type != CacheItem.CacheState.DOWNLOADING ) &&
                    ( type != CacheItem.CacheState.DOWNLOADED ) && ( type != CacheItem.CacheState.PLAYING ) );
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * Return from the write-settings screen. When the grant is now present (versions before M
     * always count as granted), the pending ringtone request continues with the storage permission
     * check. When it is still missing, the pending pair is cleared. super always receives the
     * result as well.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == WRITE_SETTINGS_REQUEST )
        {
            boolean allowed;

            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            {
                allowed = Settings.System.canWrite( this );
            }
            else
            {
                allowed = true;
            }

            if ( allowed )
            {
                // Both pending values must still be set; a flow that was cleared meanwhile does
                // not resume.
                if ( ( pendingPermissionType != -1 ) && ( pendingPermissionTypeId != -1 ) )
                {
                    checkStoragePermissionAndRun( pendingPermissionType, pendingPermissionTypeId );
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTypeId = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }
}
