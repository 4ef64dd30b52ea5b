/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. Between onStart and onStop it binds a playback service
 * and a cache service and registers three broadcast receivers. The service callbacks and the
 * receivers feed state back into the seek bar, time labels, status line, control buttons and
 * menus. The playlist, the shown trackIndex and the two service references form the shared state
 * that nearly every method reads. Most player actions take effect only when the service holds this
 * playlist and the shown track.
 */
package com.mivorio.dev245803.app709825;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The playlist and trackIndex fields survive onStop. The view references statusText and seekBar
 * are cleared there and looked up again lazily by the helpers that use them.
 */
public class Podcast28561_Episode extends MivorioActivity
{
    /**
     * Gates the download entries of both menus. While it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu leaves out Download and
     * Download-and-play. Because the field is static, every instance of this activity shares one
     * value.
     */
    private static boolean downloadEnabled = false;

    /**
     * Item ids for the context menu built in onCreateContextMenu and dispatched in
     * onContextItemSelected. They only need to be unique within that menu, and addMenuItem checks
     * them so that no entry is added twice.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Analytics id for this podcast source. onCreate looks it up once while it is still -1, and
     * showTrack uses it to build the source name.
     */
    int sourceId = -1;
    
    /**
     * Retrieve the activity type to be used for analytics reporting.
     *     
     * @return Activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
    
    /**
     * Retrieve the activity title to be used for analytics reporting.
     * 
     * @return Activity title.
     */
    @Override
     protected String getActivityTitleForAnalytics()
     {
         return getString(R.string.Podcast28561_activity_title);
     }
     
     /**
      * Index of the episode on screen, or -1 before any is shown. showTrack changes it only when
      * the playlist has an item at the requested index. It is saved under the key "Track" in
      * onSaveInstanceState.
      */
     private int trackIndex = -1;
     /**
      * While this is false, onCreateOptionsMenu removes the share item from the inflated menu.
      */
     private boolean shareEnabled = false;
     
     /**
      * Comes from Podcast28561_PlaylistManager, or from the bound service's own instance when both
      * lists are the same. onServiceConnected and onNewIntent can replace it, so other methods
      * must not keep their own copy.
      */
     private Playlist playlist;
     /**
      * Mode used by the play button and the Play context entry. onStart overwrites it from the
      * preferences each time, while the Stream context entry always passes STREAM instead.
      */
     private PlayerType playMode = PlayerType.STREAM;
     
     /**
      * Single instances that updateControlButtons swaps in as the click handler of the buttons
      * container, depending on whether this track is playing.
      */
     private final PlayClickListener playClickListener = new PlayClickListener();
     private final PauseClickListener pauseClickListener = new PauseClickListener();
     
     /**
      * Cached view lookups. onStop sets seekBar and statusText back to null, so their helpers find
      * them again with findViewById after a restart.
      */
     private SeekBar seekBar;
     private TextView statusText;
     private TextView currentTimeText;
     private TextView totalTimeText;
     private ProgressBar downloadProgress;
     private MenuItem gotoCurrentTrackItem;
     private MenuItem downloadItem;
     private MenuItem cancelDownloadItem;
     private MenuItem deleteItem;
     
     /**
      * serviceStarting is set as soon as a bind is requested, so onStop still unbinds a request
      * whose connection has not arrived yet. serviceBound turns true only when onServiceConnected
      * obtains a live service.
      */
     private boolean serviceBound;
     private boolean serviceStarting;
     /**
      * Null whenever the playback service is not connected. Every use in this class is guarded by
      * a null check or by a flag derived from one.
      */
     private AudioService audioService;
     /**
      * The receiver fields double as registration markers: onStart registers a receiver only while
      * its field is null, and onStop unregisters it and clears the field.
      */
     private AudioServiceReceiver audioServiceReceiver;
     private FileDownloaderReceiver fileDownloaderReceiver;
     
     /**
      * cacheServiceConnecting marks a bind requested in onStart. cacheServiceBound is set on
      * connect even if the binder yields no service, so onStop unbinds when either flag is set.
      */
     private boolean cacheServiceBound;
     private boolean cacheServiceConnecting;
     /**
      * Source of each file's cache state and saved play position. Download, stream and menu
      * decisions all ask this service, and they treat a null reference as "cannot tell".
      */
     private AudioCacheService audioCacheService;
     private AudioCacheServiceReceiver audioCacheServiceReceiver;
     
     /**
      * Found in onCreate and again in updateControlButtons if they are missing. The play and pause
      * buttons are never visible together.
      */
     private ImageButton playButton;
     private ImageButton pauseButton;
     private View buttonsView;
     
     /**
      * Flipped on every blink tick so that the current-time label alternates between visible and
      * invisible.
      */
     private boolean blinkVisibleFlag;
     /**
      * Created with the thread that builds the activity. It delays restoring the status line after
      * a cached file is deleted.
      */
     private final Handler uiHandler = new Handler();
     /**
      * Tint for the play and pause icons and for the time, status, track and date labels. It stays
      * in effect until applyToolbarColor resolves a color from the theme or from the toolbar
      * swatch.
      */
     private int toolbarTint = ~(1<<29);
     /**
      * Background of the controls strip and the episode header, as set by the last
      * onToolbarSwatchReady call whose status-bar color was not -1.
      */
     private int toolbarSwatchColor;
     
     /**
      * Connection to the playback service. Its callbacks follow bindService in onStart or
      * startAndBindService, and they reconcile this activity's playlist with the service's queue.
      */
     private ServiceConnection audioServiceConnection = new ServiceConnection()
     {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
         {        
             // The binder holds a reference to the service whose get() may return null. In that
             // case nothing below runs and serviceBound stays false.
             audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
             if (audioService != null)
             {
                 serviceBound = true;
                 // The UI refreshes before the playlists are reconciled, so the seek bar reflects
                 // the service as soon as the bind completes.
                 refreshPlaybackUi();
                 
                 // With a playlist of its own, the activity either adopts the service's equal list
                 // or pushes its list to an idle service. Without one, it may pick up the
                 // service's list below.
                 if (playlist != null)
                 {
                     Playlist servicePlaylist = audioService.getPlaylist();
                     if (servicePlaylist != null && servicePlaylist.size() != 0)
                     {
                         // Once the activity adopts the service's instance, current index and
                         // playback state come from one shared object rather than from two equal
                         // lists.
                         if (playlist.isSameAs(servicePlaylist))
                         {
                             // Use the service's copy of the same playlist.
                             playlist = servicePlaylist;                         
                         }
                         else
                         {
                             // Unless the service is preparing, playing or paused,
                             // switch it to the playlist of this activity.
                             if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                 servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                 servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                             {
                                 // Player type 2 is the same value this activity puts in the
                                 // PLAYER_TYPE extra of every service intent, and the sender value
                                 // its state receiver accepts.
                                 audioService.setPlaylist(playlist);
                                 audioService.playerType = 2;
                             }
                         }
                     }
                     else
                     {
                         // If the service doesn't have a playlist in its queue, set it
                         // to the one from this activity.
                         audioService.setPlaylist(playlist);
                         // An empty or missing service queue takes this activity's list at once,
                         // whatever state the service reports.
                         audioService.playerType = 2;
                     }
                     
                     // Refresh the options menu.
                     supportInvalidateOptionsMenu();
                     
                     // If the requested audio track is paused, update the blinking time display.
                     if (audioService != null && 
                             playlist.getCurrentIndex() == trackIndex && 
                             audioService.playbackState == AudioService.PlaybackState.Paused)
                     {
                         // Blinking stops only if the service's current item also matches the
                         // playlist's current item, not just the index.
                         AudioItem audioItem = playlist.getCurrentItem();
                         if (audioItem != null && audioItem.matches(audioService.getCurrentItem()))
                         {
                             stopBlinking();
                         }
                     }
                 }
                 else
                 {
                     // We don't have a playlist currently, see if one is in progress.  If so,
                     // and if it belongs to this activity, switch to using it.
                     Playlist servicePlaylist = audioService.getPlaylist();
                     // Adopts the service's queue only when it is non-empty, was set with player
                     // type 2, and its className equals this activity's class name or is contained
                     // in it. The service's current track is then shown here.
                     if (servicePlaylist != null && 
                         servicePlaylist.size() > 0 && 
                         audioService.getPlayerType() == 2)
                     {
                         String className = getClass().getName();
                         if (className.equals(servicePlaylist.className) ||
                                 className.contains(servicePlaylist.className))
                         {
                             playlist = servicePlaylist;                     
                             showTrack(playlist.getCurrentIndex());
                         }
                     }
                 }
             }
         }
     
         @Override
         public final void onServiceDisconnected(ComponentName name)
         {
             // Clears only the reference; the bind itself is released in onStop.
             serviceBound = false;
             audioService = null;
         }
     };
     
     /**
      * Connection to the cache service, which stores a state and a saved position for each file
      * url.
      */
     private ServiceConnection cacheServiceConnection = new ServiceConnection()
     {
         @Override
         public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
         {
             // The bound flag is set before the null check, so onStop unbinds even when get()
             // returned nothing.
             audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
             cacheServiceBound = true;
             if (audioCacheService != null)
             {
                 // Selects the cache under the same file name that onStop saves and that the
                 // LOADED broadcast is filtered on.
                 audioCacheService.selectCache("Podcast28561_cache.dat");
                 
                 if (playlist != null)
                 {
                     // The shown item may not exist yet if no track has been chosen, in which case
                     // only the menus are updated.
                     AudioItem item = playlist.getItem(trackIndex);
                     if (item != null)
                     {
                         updateStatusForFile(item.uri);
                         // If the service is already on this track of the same playlist, its live
                         // position is kept; otherwise the seek bar shows the position stored in
                         // the cache for this file.
                         boolean currentTrackAlreadySet = audioService == null ? false : 
                             playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                         if (!currentTrackAlreadySet)
                         {
                             restoreSavedProgress(item.uri);
                         }
                     }
                     // Download, cancel and delete visibility depend on cache state, which is
                     // unknown until this connection arrives.
                     updateDownloadMenuItems();
                 }
             }
         }
     
         @Override
         public final void onServiceDisconnected(ComponentName name)
         {
             cacheServiceBound = false;
             audioCacheService = null;
         }
     };
     
     /**
      * Each tick toggles the current-time label. BlinkTimer itself decides how often the tick
      * runs.
      */
     private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
     {
         @Override
         public void run()
         {
             if (currentTimeText != null)
             {
                 if (blinkVisibleFlag)
                 {
                     currentTimeText.setVisibility(View.VISIBLE);
                 }
                 else
                 {
                     currentTimeText.setVisibility(View.INVISIBLE);
                 }
                 // Flipping after the visibility change means consecutive ticks alternate,
                 // starting from whatever phase the flag was left in.
                 blinkVisibleFlag = !blinkVisibleFlag;
             }
         }
     });

     /**
      * Shared by all instances of this activity. isParentReachable passes it this activity and the
      * "material" string.
      */
     private static final MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

     /**
      * Lazily finds the seek bar again after onStop has cleared it. Callers then read the seekBar
      * field directly, once this method returns non-null.
      */
     private SeekBar getSeekBar()
     {
         if (seekBar == null)
         {
             seekBar = (SeekBar) findViewById(R.id.seekbar);
         }
         return seekBar;
     }
     
     /**
      * Starts the timer only when the label has been found, and shows the label at once so
      * blinking begins from a visible state.
      */
     private void startBlinking()
     {
         if (blinkTimer != null && currentTimeText != null)
         {
             blinkTimer.start();
             currentTimeText.setVisibility(View.VISIBLE);
         }
     }
     
     /**
      * Stops the timer and leaves the label visible, whichever blink phase it was in.
      */
     private void stopBlinking()
     {
         if (blinkTimer != null)
         {
             blinkTimer.stop();
         }
         if (currentTimeText != null)
         {
             currentTimeText.setVisibility(View.VISIBLE);
         }
     }

     /**
      * Does nothing until the cache service is bound. The cache connection callback runs it again
      * for the shown file.
      */
     private void updateStatusForFile(String file)
     {
         if (audioCacheService != null)
         {
             CacheItem.CacheState type = audioCacheService.getType(file);
             setStatusFromState(type);
         }
     }

     /**
      * Returns the cache's state for the file, or the fallback when the cache is unbound or
      * reports NONE. For example, with no cache service and a fallback of PLAYING, the result is
      * PLAYING.
      */
     private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback)
     {
         CacheItem.CacheState type = audioCacheService != null ? audioCacheService.getType(file) : CacheItem.CacheState.NONE;
         if(type == CacheItem.CacheState.NONE)
         {
             type = fallback;
         }
         return type;
     }

     /**
      * STOPPED and READY clear the status line, and every other state shows the label from
      * getLabel. The view is looked up again if onStop has cleared it.
      */
     private void setStatusFromState(CacheItem.CacheState state)
     {
         if (statusText == null)
         {
             statusText = (TextView) findViewById(R.id.status_text);
         }
         if (statusText != null)
         {
             if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
             {
                 statusText.setText("");
             }
             else
             {
                 statusText.setText(state.getLabel(this));
             }
         }
     }
     
     /**
      * A color of -1 reads the tint from the theme's toolbar_theme attribute. If that attribute
      * resolves to 0, the previous toolbarTint is kept. Any other color becomes the tint directly.
      * The tint is applied with SRC_IN to the play and pause icons and as the text color of five
      * labels.
      */
     private void applyToolbarColor(int color)
     {
         if (color == -1)
         {
             int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
             if (themeId != 0)
             {
                 color = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, themeId));
                 toolbarTint = color;
             }
         }
         else
         {
             toolbarTint = color;
         }
         // Views are looked up fresh on each call, so this also works before the cached button
         // fields are set.
         ImageView playIcon = (ImageView)findViewById(R.id.play);
         if (playIcon != null)
         {
             playIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
         }
         ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
         if (pauseIcon != null)
         {
             pauseIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
         }
         TextView textView = (TextView)findViewById(R.id.time_current);
         if (textView != null)
         {
             textView.setTextColor(toolbarTint);
         }
         textView = (TextView)findViewById(R.id.status_text);
         if (textView != null)
         {
             textView.setTextColor(toolbarTint);
         }
         textView = (TextView)findViewById(R.id.time_total);
         if (textView != null)
         {
             textView.setTextColor(toolbarTint);
         }
         textView = (TextView)findViewById(R.id.track_text);
         if (textView != null)
         {
             textView.setTextColor(toolbarTint);
         }
         textView = (TextView)findViewById(R.id.date_text);
         if (textView != null)
         {
             textView.setTextColor(toolbarTint);
         }
     }
     
     /**
      * startService keeps the service running beyond the bind. A bind is requested only when none
      * exists; otherwise the UI refreshes now, because no onServiceConnected will follow.
      */
     private void startAndBindService(Intent intent)
     {
         startService(intent);
         if (!serviceBound)
         {
             serviceStarting = true;
             bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
         }
         else
         {
             refreshPlaybackUi();
         }
     }

     /**
      * Adds an entry only when the menu has none with that id, so calling it twice for the same id
      * still leaves one entry.
      */
     private static void addMenuItem(ContextMenu menu, int id, int title)
     {
         MenuItem menuItem = menu.findItem(id);
         if (menuItem == null)
         {
             menuItem = menu.add(Menu.NONE, id, Menu.NONE, title);
         }
     }
     
     /**
      * Reposts itself every 1000 ms on the seek bar's queue while the service is playing. After a
      * pause, stop or unbind the next run does not repost, so the loop ends by itself. It moves
      * the bar only for this track, but keeps reposting while any track plays.
      */
     private final Runnable progressUpdater = new Runnable()
     {
         @Override
         public void run()
         {
             // The seekBar field is null after onStop, which also stops the loop once the activity
             // leaves the screen.
             if (seekBar != null && audioService != null &&
                 ( audioService.isPlaying() || audioService.isPaused() ) )
             {
                 // Service positions belong to whatever track the service holds, so they are
                 // applied only when that track is the one shown.
                 boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                 boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                 
                 if (isCurrentTrack)
                 {
                     int time = audioService.getPosition();
                     // A position of zero or less shows "0:00" instead of a formatted time.
                     if (time > 0)
                     {
                         seekBar.setProgress(time);
                         setCurrentTime(TimeFormatter.formatMillis(time));
                     }
                     else
                     {
                         seekBar.setProgress(0);
                         setCurrentTime("0:00");
                     }
                 }
                 
                 // Reposting only while playing means a paused track keeps the last position
                 // shown.
                 if (audioService.isPlaying())
                 {
                     seekBar.postDelayed(progressUpdater, 1000);
                 }
             }
         }
     };
     
     /**
      * Plays this track in the preferred playMode. It handles the play button and, while nothing
      * plays here, the buttons container.
      */
     private class PlayClickListener implements View.OnClickListener
     {       
         @Override
         public final void onClick(View v)
         {
             playTrack(playMode);
             getActivityTitleForAnalytics();
         }
     }
     
     /**
      * Handles the pause button and, while this track plays, the buttons container.
      */
     private class PauseClickListener implements View.OnClickListener
     {       
         @Override
         public final void onClick(View v)
         {
             pausePlayback();
         }
     }
     
     /**
      * Looks the seek bar up again, then fills it from the service when the service has prepared
      * this track, or from the cache's saved position otherwise. It also installs the seek
      * listener and sets the buttons. Nothing happens while the service is unbound or the bar is
      * missing.
      */
     private void refreshPlaybackUi()
     {
         // Looked up directly rather than through getSeekBar, so the bar is refreshed even if the
         // field points to an old view.
         seekBar = (SeekBar) findViewById(R.id.seekbar);
         if (seekBar != null && audioService != null)
         {
             boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
             boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
             
             // Service duration and position are formatted with formatMillis, so the bar is scaled
             // in the same units. For example, a duration of 180000 sets a max of 180000.
             if (audioService.isPrepared() && isCurrentTrack)
             {
                 seekBar.setMax(audioService.getDuration());
                 int time = audioService.getPosition();
                 if (time > 0)
                 {
                     seekBar.setProgress(time);
                     setCurrentTime(TimeFormatter.formatMillis(time));
                 }
                 else
                 {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                 }
                 // A duration of zero or less shows "0:00" as the total time.
                 time = audioService.getDuration();
                 if (time > 0)
                 {
                     setTotalTime(TimeFormatter.formatMillis(time));
                 }
                 else
                 {
                     setTotalTime("0:00");
                 }
                 
                 // Only a playing track starts the progress loop; a prepared but paused track
                 // keeps the single snapshot taken above.
                 if (audioService.isPlaying())
                 {
                     seekBar.postDelayed(progressUpdater, 1000);
                 }
             }
             else
             {
                 // Otherwise show the saved position of this track from the cache.
                 AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                 // The cache service and an item at trackIndex are both needed; otherwise the bar
                 // falls back to zero below.
                 if (audioCacheService != null && item != null)
                 {
                     int time = audioCacheService.getInt(item.uri);
                     if (time > 0)
                     {
                         seekBar.setProgress(time);
                         setCurrentTime(TimeFormatter.formatMillis(time));
                     }
                     else
                     {
                         seekBar.setProgress(0);
                         setCurrentTime("0:00");
                     }
                 }
                 else
                 {
                     // Without cache data the bar resets, but the time label keeps its previous
                     // text.
                     seekBar.setProgress(0);
                 }
             }
         
             // Installed again on each refresh, and the bar holds a single listener, so the newest
             // one replaces the old.
             seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
             {
                 @Override
                 public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                 {
                     // If the seeking is to the current track, then seek.  Otherwise,
                     // just update the progress bar position without moving the player.
                     if (fromUser && audioService != null)
                     {
                         boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                         boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                         
                         if (isCurrentTrack)
                         {
                             // Only the service's current track is moved. For any other track the
                             // new position is just remembered for the next play.
                             audioService.seekTo(progress);
                         }

                         // The label follows the user's drag even when the player does not move.
                         setCurrentTime(TimeFormatter.formatMillis(progress));
                         // Remember the position in this audio item's cache.
                         if (audioCacheService != null)
                         {
                             // Stored so that playTrack and restoreSavedProgress start from this
                             // point later.
                             audioCacheService.putInt(getCurrentFileUrl(), progress);
                         }
                     }
                 }
     
                 @Override
                 public final void onStartTrackingTouch(SeekBar seekBar)
                 {
                 }
     
                 @Override
                 public final void onStopTrackingTouch(SeekBar seekBar)
                 {
                 }
             });
             
             // Pause shows only while the service plays this exact track; a paused track, or one
             // belonging to another list, shows Play.
             boolean showButtons = audioService.isPlaying() && isCurrentTrack;
             updateControlButtons(showButtons);
         }
     }
     
     /**
      * Returns the uri of the shown item, or an empty string when there is no playlist or no item
      * at trackIndex. isCurrentFile rejects empty urls, so no broadcast ever matches that case.
      */
     private String getCurrentFileUrl()
     {
         if (playlist != null) 
         {
             AudioItem item = playlist.getItem(trackIndex);
             if (item != null)
             {
                 return item.uri;
             }
         }
         return "";
     }
     
     /**
      * Returns the current seek bar progress, or 0 when the bar cannot be found. playTrack sends
      * it as the start position.
      */
     private int getSeekPosition()
     {
         if (getSeekBar() != null)
         {
             return seekBar.getProgress();
         }   
         return 0;
     }

     /**
      * Only positive saved positions are applied, so a saved 0 or a missing entry leaves the bar
      * where it is.
      */
     private void restoreSavedProgress(String fileUrl)
     {
         if (audioCacheService != null) 
         {
             int time = audioCacheService.getInt(fileUrl);
             if (time > 0 && getSeekBar() != null)
             {
                 seekBar.setProgress(time);
                 setCurrentTime(TimeFormatter.formatMillis(time));
             }
         }
     }
     
     /**
      * For true, the pause button shows, the play button hides and tapping the container pauses.
      * For false the roles are reversed. Views are looked up only while their fields are null.
      */
     private void updateControlButtons(boolean isPlaying)
     {
         if (playButton == null)
         {
             playButton = (ImageButton) findViewById(R.id.play);
         }
         if (pauseButton == null)
         {
             pauseButton = (ImageButton) findViewById(R.id.pause);
         }
         if (buttonsView == null)
         {
             buttonsView = findViewById(R.id.buttons);
         }
         // The container's click handler flips together with the buttons, so a tap anywhere on it
         // matches the visible icon.
         if (buttonsView != null)
         {
             buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
         }
         
         if (playButton != null)
         {
             playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
         }
         if (pauseButton != null)
         {
             pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
         }
     }
     
     /**
      * Shows the go-to-current-track item only when the bound service holds this playlist and the
      * playlist's current index differs from the shown trackIndex. For example, showing index 3
      * while index 5 is current makes it visible. The menu is invalidated only when visibility
      * actually changes.
      */
     private void updateGotoTrackItem()
     {
         if (gotoCurrentTrackItem != null)
         {
             boolean enabled = gotoCurrentTrackItem.isVisible();

             // Check to see if the currently playing audio item is displayed by this Activity.
             // If so, it doesn't need an option to go to it.
             boolean isThisPlaying = audioService != null && 
                                     trackIndex != -1 &&
                                     isPlaylistActive() &&
                                     (playlist != null && playlist.getCurrentIndex() == trackIndex);
             // Requires the same three conditions as isThisPlaying, but with the current index
             // differing from trackIndex.
             boolean makeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isThisPlaying;
             if (enabled != makeVisible)
             {
                 gotoCurrentTrackItem.setVisible(makeVisible);
                 supportInvalidateOptionsMenu();
             }
         }
     }
     
     /**
      * Hands the playlist to the service when bound, then chooses by item kind. Assets and local
      * files play directly, and PODCAST items do nothing. Remote files play from cache, stream or
      * download, depending on their cache state and playerType. A null playlist or an invalid
      * index does nothing.
      */
     private void playTrack(PlayerType playerType)
     {
         if (playlist != null && playlist.isValidIndex(trackIndex))
         {
             if (audioService != null)
             {
                 // Hand this playlist to the audio service.
                 audioService.setPlaylist(playlist);
                 // Player type 2 here matches the PLAYER_TYPE extra of the intents below, so the
                 // service and the state receiver agree on the sender.
                 audioService.playerType = 2;
                 audioService.setUseCache(true);
             }
 
             // The same item is looked up again after the playlist has been handed over, since the
             // service and this activity now share it.
             AudioItem item = playlist.getItem(trackIndex);
             if (item != null)
             {
                 // Local and asset items skip the cache checks entirely and never trigger a
                 // download.
                 if (item.isAsset() || item.isLocal())
                 {
                     // Playable and local items start playing right away.
                     Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                     intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                     intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                     // Remember the progress from where we want to start.
                     int playFrom = getSeekPosition();
                     intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", playFrom);
                     if (audioCacheService != null)
                     {
                         // The start position is written to the cache before the service starts,
                         // so a later restore shows the same point.
                         audioCacheService.putInt(item.uri, playFrom);
                     }
                     setStatusFromState(CacheItem.CacheState.PLAYING);
                     // The status reads PLAYING before the service confirms it; later
                     // STATE_CHANGED broadcasts replace it.
                     startAndBindService(intent);
                 }
                 else if (item.type == AudioItem.Type.PODCAST) // NOP
                 { }
                 else if (item.isRemote())
                 {
                     // Remote items need the cache service to choose between cache, stream and
                     // download. Without it a toast is shown and nothing plays.
                     if (audioCacheService != null)
                     {
                         if (audioCacheService.isCached(item.uri))
                         {
                             // Play from the cache.
                             Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                             intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                             intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                             // Remember the progress from where we want to start.
                             int playFrom = getSeekPosition();
                             intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", playFrom);
                             audioCacheService.putInt(item.uri, playFrom);
                             // If the service already holds this file and is streaming it, the
                             // status says STREAMING; every other case shows PLAYING.
                             if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                             {
                                 if (audioService.isStreaming())
                                 {
                                     setStatusFromState(CacheItem.CacheState.STREAMING);
                                 }
                                 else
                                 {
                                     setStatusFromState(CacheItem.CacheState.PLAYING);
                                 }
                             }
                             else
                             {
                                 setStatusFromState(CacheItem.CacheState.PLAYING);
                             }
                             startAndBindService(intent);
                         }
                         else if (playerType == PlayerType.STREAM)
                         {
                             // Stream the remote file.
                             Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                             // This branch runs only for uncached items in STREAM mode. Any other
                             // mode falls through to the download branch below.
                             intent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                             intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                             // Remember the progress from where we want to start.
                             int playFrom = getSeekPosition();
                             intent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", playFrom);
                             audioCacheService.putInt(item.uri, playFrom);
                             // If the service is already playing this same file from its cache,
                             // the status says PLAYING instead of STREAMING.
                             if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                             {
                                 setStatusFromState(CacheItem.CacheState.PLAYING);
                             }
                             else
                             {
                                 setStatusFromState(CacheItem.CacheState.STREAMING);
                             }
                             startAndBindService(intent);
                         }
                         else if (canDownload(item.uri))
                         {
                             // Reached only when the cache reports none of QUEUED, DOWNLOADING,
                             // DOWNLOADED or PLAYING for this url, and the url must be non-empty.
                             String fromUri = item.uri;
                             if (fromUri != null && fromUri.length() > 0)
                             {                
                                 if (NetworkPolicy.isExternalStorageAvailable())
                                 {
                                     // Remember the progress from where we want to start.
                                     audioCacheService.putInt(item.uri, getSeekPosition());
                                     // The third argument true asks for playback when the download
                                     // ends, as in the Download-and-play entry. A false return
                                     // shows an error toast.
                                     if (!audioCacheService.startDownload(fromUri, false, true))
                                     {
                                         Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                     }
                                 }
                                 else
                                 {
                                     Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                 }
                             }
                         }
                     }
                     else 
                     {
                         // A missing cache service blocks every remote path, including plain
                         // streaming.
                         Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                     }
                 }
             }
         }
     }
     
     /**
      * True only when the bound service holds this playlist and its current track index is the
      * shown one. Whether the service is playing or paused is not checked.
      */
     private boolean isPlayingThisTrack()
     {
         return audioService != null && playlist != null && 
             playlist.isSameAs(audioService.getPlaylist()) &&
             audioService.currentTrackIndex == trackIndex;
     }
 
     /**
      * Null and empty urls never match, so broadcasts that lack a file extra are ignored.
      */
     private boolean isCurrentFile(String fileUrl)
     {
         return fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl());
     }
     
     /**
      * Returns false when the cache is unbound; otherwise true only for QUEUED or DOWNLOADING.
      */
     private boolean isQueuedOrDownloading(String fileUrl)
     {
         boolean ret = false;
         if (audioCacheService != null)
         {
             CacheItem.CacheState type = audioCacheService.getType(fileUrl);
             ret = type == CacheItem.CacheState.QUEUED || type == CacheItem.CacheState.DOWNLOADING; 
         }
         return ret;
     }
     
     /**
      * An unbound cache means no download. Otherwise any state except QUEUED, DOWNLOADING,
      * DOWNLOADED and PLAYING allows one, such as NONE or ERROR.
      */
     private boolean canDownload(String fileUrl)
     {
         boolean ret = false;
         if (audioCacheService != null)
         {
             CacheItem.CacheState type = audioCacheService.getType(fileUrl);
             ret = type != CacheItem.CacheState.QUEUED && type != CacheItem.CacheState.DOWNLOADING &&
                   type != CacheItem.CacheState.DOWNLOADED &&
                   type != CacheItem.CacheState.PLAYING;
         }
         return ret;
     }
     
     /**
      * True when the service holds this playlist, whatever track it is on. Stop and rewind in both
      * menus depend on this.
      */
     private boolean isPlaylistActive()
     {
         return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
     }

     /**
      * Ignored unless the service's current track is the one shown. The cache is marked PAUSED
      * before the PAUSE intent is sent, so the stored state matches the request.
      */
     private void pausePlayback()
     {
         boolean isCurrentPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
         boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
         if (isCurrentTrack)
         {
             if (audioCacheService != null)
             {
                 audioCacheService.putType(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
             }
             Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
             // Sent with startService rather than through the bound reference, so it is delivered
             // even while the bind is still pending.
             startService(intent);
         }
     }
 
     /**
      * Writes raw text and does not apply the STOPPED/READY rule of setStatusFromState.
      */
     private void setStatusText(String text)
     {
         if (statusText == null)
         {
             statusText = (TextView) findViewById(R.id.status_text);
         }
         if (statusText != null)
         {
             statusText.setText(text);
         }
     }
     
     private void setCurrentTime(String text)
     {
         if (currentTimeText == null)
         {
             currentTimeText = (TextView) findViewById(R.id.time_current);
         }
         if (currentTimeText != null)
         {
             currentTimeText.setText(text);
         }
     }
     
     private void setTotalTime(String text)
     {
         if (totalTimeText == null)
         {
             totalTimeText = (TextView) findViewById(R.id.time_total);
         }
         if (totalTimeText != null)
         {
             totalTimeText.setText(text);
         }
     }
     
     /**
      * Zeroes the bar and the time label. It is used when playback stops or when a state broadcast
      * concerns another track.
      */
     private void resetSeekBar()
     {
         if (seekBar == null)
         {
             seekBar = (SeekBar) findViewById(R.id.seekbar);
         }
         if (seekBar != null)
         {
             seekBar.setProgress(0);
         }
         setCurrentTime("0:00");
     }
     
     /**
      * Recomputes download, cancel and delete visibility from the shown file's cache state, and
      * invalidates the menu only if something changed. With no cache service or playlist, all
      * three items are hidden. Here cancel shows only for DOWNLOADING, while onPrepareOptionsMenu
      * also counts QUEUED.
      */
     private void updateDownloadMenuItems()
     {
         boolean needRefresh = false;
         if (audioCacheService != null && playlist != null)
         {
             String fileUrl = getCurrentFileUrl();
 
             AudioItem item = playlist.getItem(trackIndex);
             boolean isRemote = item != null && item.isRemote();
 
             if (downloadItem != null) 
             {
                 boolean visible = downloadItem.isVisible();
                 // Download shows for a remote, uncached file whose state still permits a new
                 // download.
                 boolean makeVisible = isRemote && !audioCacheService.isCached(fileUrl) && canDownload(fileUrl);
                 if (visible != makeVisible)
                 {
                     downloadItem.setVisible(makeVisible);
                     needRefresh = true;
                 }
             }
 
             if (cancelDownloadItem != null)
             {
                 boolean visible = cancelDownloadItem.isVisible();
                 // Cancel shows only while an uncached remote file is actively downloading.
                 boolean makeVisible = isRemote && !audioCacheService.isCached(fileUrl) && 
                         (audioCacheService != null && audioCacheService.getType(fileUrl) == CacheItem.CacheState.DOWNLOADING);
                 if (visible != makeVisible)
                 {
                     cancelDownloadItem.setVisible(makeVisible);
                     needRefresh = true;
                 }
             }
 
             if (deleteItem != null)
             {
                 boolean visible = deleteItem.isVisible();
                 // Delete shows whenever a remote file has a cached copy, whatever its playback
                 // state.
                 boolean makeVisible = isRemote && audioCacheService.isCached(getCurrentFileUrl());
                 if (visible != makeVisible)
                 {
                     deleteItem.setVisible(makeVisible);
                     needRefresh = true;
                 }
             }
         } 
         else
         {
             // With no cache or playlist, only items that are currently visible are hidden, so an
             // unchanged menu is not invalidated.
             if (downloadItem != null && downloadItem.isVisible())
             {
                 downloadItem.setVisible(false);
                 needRefresh = true;
             }
             if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
             {
                 cancelDownloadItem.setVisible(false);
                 needRefresh = true;
             }
             if (deleteItem != null && deleteItem.isVisible())
             {
                 deleteItem.setVisible(false);
                 needRefresh = true;
             }
         }
         if (needRefresh)
         {
             supportInvalidateOptionsMenu();
         }
     }
 
     /**
      * Fills the views for the item at the index and mirrors the service's playback state. It
      * restores the saved position and duration, and refreshes the menus. An index with no item
      * changes nothing, including trackIndex.
      */
     private void showTrack(int trackIndex)
     {
         if (playlist != null)
         {
             AudioItem item = playlist.getItem(trackIndex);
             if (item != null)
             {
                 // trackIndex changes before the views are filled, because the helpers below read
                 // it through getCurrentFileUrl.
                 this.trackIndex = trackIndex;
                 
                 String shareTitle = item.title;
                 String description = item.description;
                 
                 String artist = item.artist != null ? item.artist : "";
                 String pubDate = "";
                 
                 // A date that parses is shown relative to now, at minute resolution and with
                 // abbreviated months. A date that does not parse is shown as its raw string.
                 boolean hasDate = item.date != null && item.date.length() > 0;
                 
                 if (hasDate)
                 {
                     Date date = DateParser.parse(item.date);
                     Date today = new Date();
                     if (date != null)
                     {
                         pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                     }
                     else
                     {
                         pubDate = item.date;
                     }
                 }
                 
                 TextView textView = (TextView) findViewById(R.id.title_text);
                 if (textView != null)
                 {
                     textView.setText(shareTitle);
                 }
     
                 textView = (TextView) findViewById(R.id.track_text);
                 if (this.trackIndex != -1 && playlist != null)
                 {
                     // The position is shown one-based: index 0 in a playlist of 12 items gives
                     // the arguments 1 and 12.
                     String txt = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                     if (textView != null)
                     {                   
                         textView.setText(txt);
                         textView.setVisibility(View.VISIBLE);
                     }
                 }
                 else if (textView != null)
                 {
                     textView.setVisibility(View.GONE);
                 }
     
                 textView = (TextView) findViewById(R.id.date_text);
                 if (pubDate != null && pubDate.length() > 0)
                 {
                     if (textView != null)
                     {
                         textView.setText(pubDate);
                         textView.setVisibility(View.VISIBLE);
                     }
                 }
                 else if (textView != null)
                 {
                     textView.setVisibility(View.GONE);
                 }
                 
                 // A null description shows the no_description text instead of leaving the
                 // previous episode's text.
                 textView = (TextView) findViewById(R.id.description_text);
                 if (textView != null)
                 {
                     if (description != null)
                     {
                         textView.setText(description);
                     }
                     else
                     {
                         textView.setText(getString(R.string.no_description));
                     }
                 }
     
                 TextView heading = (TextView) findViewById(R.id.artist_heading);
                 View line = findViewById(R.id.artist_line);
                 textView = (TextView) findViewById(R.id.artist_text);
                 // A null or empty artist hides the heading, the divider line and the text
                 // together.
                 if (artist.length() > 0)
                 {
                     if (heading != null)
                     {
                         heading.setVisibility(View.VISIBLE);
                     }
                     if (line != null)
                     {
                         line.setVisibility(View.VISIBLE);
                     }
                     if (textView != null)
                     {
                         textView.setText(artist);
                         textView.setVisibility(View.VISIBLE);
                     }
                 }
                 else
                 {
                     if (heading != null)
                     {
                         heading.setVisibility(View.GONE);
                     }
                     if (line != null)
                     {
                         line.setVisibility(View.GONE);
                     }
                     if (textView != null)
                     {
                         textView.setVisibility(View.GONE);
                     }
                 }
 
                 updateStatusForFile(item.uri);
                 // The cache's saved position is applied first; refreshPlaybackUi replaces it with
                 // the live position when the service is on this track.
                 restoreSavedProgress(item.uri);
                 
                 // Item duration is multiplied by 1000 to match the seek bar's units, so a
                 // duration of 90 gives a max of 90000. A zero or negative duration leaves the max
                 // and total time unchanged.
                 if (item.duration > 0)
                 {
                     setTotalTime(TimeFormatter.formatSeconds(item.duration));
                     if (getSeekBar() != null)
                     {
                         seekBar.setMax(item.duration * 1000);
                     }
                 }
                 
                 // Both menu helpers rerun because they depend on trackIndex, which has just
                 // changed.
                 updateGotoTrackItem();
                 updateDownloadMenuItems();
                 
                 // The cases below repeat the STATE_CHANGED handling, but use the service's state
                 // for whatever track it currently holds.
                 if (audioService != null)
                 {
                     updateControlButtons(audioService.isPlaying());
                     AudioService.PlaybackState state = audioService.getPlaybackState();
                     if (state == AudioService.PlaybackState.Playing)
                     {
                         refreshPlaybackUi();
                         startBlinking();
                         
                         // The cache state wins over PLAYING unless it is NONE, so a download
                         // status can stay on screen during playback.
                         CacheItem.CacheState type = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
                         
                         setStatusFromState(type);
                     }
                     else if (state == AudioService.PlaybackState.Paused)
                     {
                         // Pausing freezes the label visible and shows the PAUSED status.
                         stopBlinking();
                         
                         setStatusFromState(CacheItem.CacheState.PAUSED);
                     }
                     else if (state == AudioService.PlaybackState.Stopped)
                     {
                         // A stopped service sends the bar back to zero and falls back to the
                         // cache state, or STOPPED, which clears the status line.
                         resetSeekBar();
                         startBlinking();
                         
                         CacheItem.CacheState type = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
                         
                         setStatusFromState(type);
                     }
                     else if (state == AudioService.PlaybackState.Preparing)
                     {
                         startBlinking();
                         
                         if (playlist != null)
                         {
                             AudioItem current = playlist.getItem(this.trackIndex);
                             if (current != null)
                             {
                                 boolean isRemote = current.isRemote();
                                 boolean isCached = audioCacheService != null && audioCacheService.isCached(current.uri); 
                                 
                                 // "Buffering" appears only for remote items with no cached copy.
                                 if (isRemote && !isCached)
                                 {
                                     setStatusText(getString(R.string.buffering));
                                 }
                             }
                         }
                     }
                 }
 
                 getActivityTitleForAnalytics();
                 String sourceName = "Podcast (" + AnalyticsIds.getName(this, sourceId) + ")";
             }
         }
     }
     
     @Override
     protected void onPause()
     {
         super.onPause();
     }
 
     @Override
     protected void onResume()
     {
         super.onResume();
     }
     
     /**
      * Marks this activity as a detail activity.
      * 
      * @return Always returns true.
      */
     @Override
     protected boolean isDetailActivity()
     {
         return true;
     }
 
     /**
      * Controls whether the activity handles a custom window color.
      * 
      * @return Always returns false.
      */
     @Override
     protected boolean getHandleCustomWindowColor()
     {
         return false;
     }
 
     /**
      * Controls whether the activity should show its own toolbar.
      * 
      * @return Always returns true.
      */
     @Override
     protected boolean isToolbarEnabled()
     {
         return true;
     }
 
     /**
      * Controls whether the parent activity can be reached from this one.
      * 
      * @return Whether the parent activity is reachable.
      */
     @Override
     protected boolean isParentReachable()
     {
         // Reachability of the parent depends on the shared themeChecker and the "material"
         // argument.
         return themeChecker.isParentReachable(this, "material");
     }
  
     /**
      * Retrieves the class names of the parent activities.
      * 
      * @return An array of parent activity class names.
      */
     @Override
     public String[] getParentClassNamesArray()
     {
         // Parent class names come from the activity_000_classes string array resource.
         return this.getResources().getStringArray(R.array.activity_000_classes);
     }
     
     @Override
     protected void setContentView()
     {
         // Supplies the layout for the base class; onCreate's view lookups below depend on it
         // being set first.
         setContentView(R.layout.audio_episode_main);
     }
     
     /**
      * Loads the playlist when none is held and shows the restored or requested track. It reads
      * the play mode, binds both services and registers the three receivers. Each step is guarded,
      * so a repeated onStart without onStop does not bind or register twice.
      */
     @Override
     protected void onStart()
     {
         super.onStart();
 
         if (playlist == null)
         {
             playlist = Podcast28561_PlaylistManager.getPlaylist();
             playlist = Podcast28561_PlaylistManager.getPlaylist();
         }
  
         if (playlist != null)
         {
             // A trackIndex kept from earlier, such as the one restored in onCreate, takes
             // precedence over the intent's TRACK_INDEX extra.
             if (trackIndex != -1)
             {
                 showTrack(trackIndex);
             }
             else
             {
                 Intent intent = getIntent();
                 if (intent != null)
                 {
                     int i = intent.getIntExtra("TRACK_INDEX", -1);
                     if (i != -1)
                     {
                         showTrack(i);
                     }
                 }
             }
         }
         
         // Read again on each start, so a change made in the preferences screen applies after
         // returning.
         playMode = PodcastPreferences.getDefaultPlayMode(this);
 
         // bindService with BIND_AUTO_CREATE creates the service for the bind. startService is
         // used only when playback is requested through startAndBindService.
         if (!serviceBound && !serviceStarting)
         {
             serviceStarting = true;
             Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, getApplicationContext(), AudioService.class);
             intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
             bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
         }
         
         // The cache service is bound with a START action. Its connection callback selects this
         // activity's cache file.
         if (!cacheServiceBound && !cacheServiceConnecting)
         {
             cacheServiceConnecting = true;
             Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
             bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
         }
         
         // Receivers registered here are unregistered in onStop, so broadcasts are handled only
         // while the activity is started.
         if (audioServiceReceiver == null)
         {
             IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");            
             filter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
             filter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
             filter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
             filter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
             filter.addCategory(Intent.CATEGORY_DEFAULT);
             
             audioServiceReceiver = new AudioServiceReceiver();
             if(audioServiceReceiver != null)
             {
                 registerReceiver(audioServiceReceiver, filter);
             }
         }
 
         if (fileDownloaderReceiver == null)
         {
             IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");            
             filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS");
             filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
             filter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
             filter.addCategory(Intent.CATEGORY_DEFAULT);
             
             fileDownloaderReceiver = new FileDownloaderReceiver();
             if(fileDownloaderReceiver != null)
             {
                 registerReceiver(fileDownloaderReceiver, filter);
             }
         }
 
         if (audioCacheServiceReceiver == null)
         {
             IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");            
             filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
             filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
             filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
             filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
             filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
             filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
             filter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
             filter.addCategory(Intent.CATEGORY_DEFAULT);
             
             audioCacheServiceReceiver = new AudioCacheServiceReceiver();
             if(audioCacheServiceReceiver != null)
             {
                 registerReceiver(audioCacheServiceReceiver, filter);
             }
         }
         
         // Refreshes at once from whatever is already bound; the service callbacks refresh again
         // when they connect.
         refreshPlaybackUi();
     }
     
     /**
      * Saves the cache under the same file name, either directly or through a SAVE_CACHE intent
      * when the cache service is unbound. It then releases both binds and all three receivers.
      * Clearing the flags lets the next onStart bind again.
      */
     @Override
     protected void onStop()
     {
         super.onStop();
         
         if (audioCacheService != null)
         {
             audioCacheService.saveCache("Podcast28561_cache.dat");
         }
         else
         {
             Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
             intent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", "Podcast28561_cache.dat");
             startService(intent);
         }
         
         if (serviceBound || serviceStarting)
         {
             unbindService(audioServiceConnection);
             serviceBound = false;
             serviceStarting = false;
             audioService = null;
         }
 
         if (cacheServiceBound || cacheServiceConnecting)
         {
             unbindService(cacheServiceConnection);
             cacheServiceBound = false;
             cacheServiceConnecting = false;
             audioCacheService = null;
         }
 
         if (audioServiceReceiver != null)
         {
             unregisterReceiver(audioServiceReceiver);
             audioServiceReceiver = null;
         }
 
         if (fileDownloaderReceiver != null)
         {
             unregisterReceiver(fileDownloaderReceiver);
             fileDownloaderReceiver = null;
         }
 
         if (audioCacheServiceReceiver != null)
         {
             unregisterReceiver(audioCacheServiceReceiver);
             audioCacheServiceReceiver = null;
         }
         
         // View fields are cleared so the lazy helpers find them again after a restart.
         statusText = null;
         seekBar = null;
     }
 
     @Override
     protected void onDestroy()
     {
         super.onDestroy();
     }
     
     /**
      * Adopts the manager's current playlist if it has one, and shows the TRACK_INDEX track.
      * Without that extra, the shown track stays as it was.
      */
     @Override
     protected void onNewIntent(Intent intent)
     {
         // Keep the new intent for later getIntent() calls.
         if (intent != null)
         {
             setIntent(intent);
         
             Playlist intentPlaylist = Podcast28561_PlaylistManager.getPlaylist();
             if (intentPlaylist != null)
             {
                 playlist = intentPlaylist;
             }
             
             // The extra uses the plain key "TRACK_INDEX", unlike the prefixed extras sent to the
             // service.
             int show = intent.getIntExtra("TRACK_INDEX", -1);
             if (show != -1)
             {
                 showTrack(show);
             }
         }
     }
         
     /**
      * Runs on every menu invalidation and sets visibility from scratch, overriding what
      * updateGotoTrackItem and updateDownloadMenuItems set earlier.
      */
     @Override
     public boolean onPrepareOptionsMenu(Menu menu)
     {
         if (gotoCurrentTrackItem != null)
         {
             // Show the go-to item when this playlist is active and its current
             // track is not the one shown here.
             if (playlist != null && audioService != null)
             {
                 boolean isAppropriatePlaylist = playlist.isSameAs(audioService.getPlaylist()); 
                 int pos = playlist.getCurrentIndex();
                 // For example, with this playlist active, a current index of 5 and trackIndex 3,
                 // the item shows. With a current index of 3 or -1 it hides.
                 boolean makeVisible = isAppropriatePlaylist && (pos != -1 && pos != trackIndex);
                 gotoCurrentTrackItem.setVisible(makeVisible);
             }
             else
             {
                 gotoCurrentTrackItem.setVisible(false);
             }
         }
 
         if (downloadEnabled && audioCacheService != null && playlist != null)
         {
             String fileUrl = getCurrentFileUrl();
 
             AudioItem item = playlist.getItem(trackIndex);
             boolean isRemote = item != null && item.isRemote();
 
             if (downloadItem != null) 
             {
                 boolean makeVisible = isRemote && !audioCacheService.isCached(fileUrl) && canDownload(fileUrl);
                 downloadItem.setVisible(makeVisible);
             }
 
             if (cancelDownloadItem != null)
             {
                 // Unlike updateDownloadMenuItems, cancel shows here for QUEUED as well as for
                 // DOWNLOADING.
                 boolean makeVisible = isRemote && !audioCacheService.isCached(fileUrl) && isQueuedOrDownloading(fileUrl);
                 cancelDownloadItem.setVisible(makeVisible);
             }
 
             if (deleteItem != null)
             {
                 boolean makeVisible = isRemote && audioCacheService.isCached(getCurrentFileUrl());
                 deleteItem.setVisible(makeVisible);
             }
         }
         else
         {
             if (downloadItem != null)
             {
                 downloadItem.setVisible(false);
             }
             if (cancelDownloadItem != null)
             {
                 cancelDownloadItem.setVisible(false);
             }
             if (deleteItem != null)
             {
                 deleteItem.setVisible(false);
             }
         }
         
         return super.onPrepareOptionsMenu(menu);
     }
 
     /**
      * Built each time the menu opens on the play, pause or buttons view registered in onCreate.
      * Entries depend on whether the file is remote and uncached, whether the service is bound,
      * and whether it is playing this track.
      */
     @Override
     public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
     {
         super.onCreateContextMenu(menu, v, menuInfo);
         
         if (menu != null)
         {
             menu.setHeaderTitle(R.string.audio_context_menu_title);
             if (audioCacheService != null && playlist != null)
             {
                 AudioItem item = playlist.getItem(trackIndex);
                 boolean isRemote = item != null && item.isRemote();
                 // The cached flag splits the menu into an uncached-remote branch, with download
                 // and stream entries, and a branch with plain Play.
                 boolean isCached = audioCacheService.isCached(getCurrentFileUrl());
                 if (isRemote && !isCached)
                 { 
                     if (downloadEnabled)
                     {
                         if (canDownload(getCurrentFileUrl()))
                         {
                             addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                             addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                         }
                     }
                     
                     // Cancel is offered for queued as well as running downloads, independent of
                     // downloadEnabled.
                     if (isQueuedOrDownloading(getCurrentFileUrl()))
                     {
                         addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                     }
                     
                     boolean allowStream = true;
                     if (audioCacheService != null)
                     {
                         // If the current audio item is actively playing, streaming or downloading,
                         // don't enable the Stream item.
                         String fileUrl = getCurrentFileUrl();
                         CacheItem.CacheState type = audioCacheService.getType(fileUrl);
                         // Stream is offered only while the file's cache state is none of
                         // STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED.
                         if (type == CacheItem.CacheState.STREAMING || type == CacheItem.CacheState.DOWNLOADING || type == CacheItem.CacheState.DOWNLOADED ||
                                 type == CacheItem.CacheState.PLAYING || type == CacheItem.CacheState.PAUSED)
                         {
                             allowStream = false;
                         }
                     }
                     
                     if (allowStream)
                     {
                         addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                     }
                 
                     // Pause appears only while the service is playing this track; Stop also
                     // appears while it is paused.
                     if (isPlayingThisTrack())
                     {
                         if (audioService.isPlaying())
                         {
                             addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                         }
                     }
                     
                     if (isPlayingThisTrack())
                     {
                         if (audioService.isPlaying() || audioService.isPaused())
                         {
                             addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                         }
                     }
                 }
                 else if(audioService != null)
                 {
                     // For local or cached files, Play is offered unless this track is the one
                     // currently playing.
                     if (!isPlayingThisTrack() || !audioService.isPlaying())
                     {
                         addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                     }
                     
                     if (isPlayingThisTrack())
                     {
                         if (audioService.isPlaying())
                         {
                             addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                         }
                     }
                     
                     if (isPlayingThisTrack())
                     {
                         if (audioService.isPlaying() || audioService.isPaused())
                         {
                             addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                         }
                     }
                 }
                 else
                 {
                     // audioService is null in this branch, so isPlayingThisTrack() is false and
                     // the condition short-circuits before audioService is touched. Play is always
                     // added.
                     if (!isPlayingThisTrack() || !audioService.isPlaying())
                     {
                         addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                     }
                 }
 
                 // Rewind appears only when the bar shows a position past 0.
                 if (seekBar != null)
                 {
                     int seekto = seekBar.getProgress();
                     if (seekto > 0)
                     {
                         addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
                     }
                 }
                 
                 // Delete depends only on a cached copy existing, whichever branch ran above.
                 if (audioCacheService.isCached(getCurrentFileUrl()))
                 {
                     addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
                 }
             }
         }
     }
 
 
     /**
      * When the cache service is unbound, download and delete go to it as intents carrying the
      * file url and, for downloads, the AUTOPLAY flag. Cancel has no such fallback.
      */
     @Override
     public boolean onContextItemSelected(MenuItem item)
     {
         switch (item.getItemId())
         {
         case CONTEXT_MENU_PLAY:
             playTrack(playMode);
             getActivityTitleForAnalytics();
             return true;
         case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
             if (audioCacheService != null)
             {
                 // The third argument true requests autoplay, the same flag the fallback intent
                 // carries as AUTOPLAY.
                 audioCacheService.startDownload(getCurrentFileUrl(), false, true);
             }
             else
             {
                 Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                 intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileUrl());
                 intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
                 // Hand the download to the AudioCacheService.
                 startService(intent);
             }
             getActivityTitleForAnalytics();
             return true;
         case CONTEXT_MENU_DOWNLOAD:
             if (audioCacheService != null)
             {
                 audioCacheService.startDownload(getCurrentFileUrl(), false, false);
             }
             else
             {
                 Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                 intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileUrl());
                 intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                 // Hand the download to the AudioCacheService.
                 startService(intent);
             }
             return true;
         case CONTEXT_MENU_CANCEL_DOWNLOAD:
             if (audioCacheService != null)
             {
                 // Without a bound cache service the cancel request is dropped.
                 audioCacheService.cancelDownload(getCurrentFileUrl());
             }
             return true;
         case CONTEXT_MENU_PAUSE:
             if (isPlayingThisTrack())
             {
                 pausePlayback();
             }
             return true;
         case CONTEXT_MENU_STREAM:
             // Streams regardless of the preferred playMode; a cached file still plays from the
             // cache in playTrack.
             playTrack(PlayerType.STREAM);
             getActivityTitleForAnalytics();
             return true;
         case CONTEXT_MENU_STOP:
             if (isPlaylistActive())
             {
                 Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                 startService(intent);
             }
             return true;
         case CONTEXT_MENU_REWIND:
             if (isPlaylistActive())
             {
                 // Rewinds the service's current item, which may not be the shown track. That
                 // item's cached position resets to 0, while the seek bar resets only when this
                 // track is the one playing.
                 audioService.seekTo(0);
                 if (audioCacheService != null && playlist != null)
                 {
                     AudioItem currentItem = playlist.getCurrentItem();
                     if (currentItem != null)
                     {
                         audioCacheService.putInt(currentItem.uri, 0);
                     }
                 }
     
                 if (getSeekBar() != null && isPlayingThisTrack())
                 {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                 }
             }
             return true;
         case CONTEXT_MENU_DELETE:
             if (audioCacheService != null)
             {
                 audioCacheService.deleteCachedFile(getCurrentFileUrl());
             }
             else
             {
                 Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                 intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileUrl());
                 // Hand the deletion to the AudioCacheService.
                 startService(intent);
             }
             return true;
         default:
             return super.onContextItemSelected(item);
         }
     }
 
     /**
      * Keeps references to four items so later updates can toggle them without a lookup. The
      * references point into this inflated menu until it is recreated.
      */
     @Override
     public boolean onCreateOptionsMenu(Menu menu)
     {
         MenuInflater inflater = null;
         inflater = getMenuInflater();
 
         int menuId = R.menu.podcast_episode_options_menu;
 
         inflater.inflate(menuId, menu);
 
         gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
         downloadItem = menu.findItem(R.id.download);
         cancelDownloadItem = menu.findItem(R.id.cancel_download);
         deleteItem = menu.findItem(R.id.delete);
         
         // With sharing enabled, the share item is pinned to the action bar and given its icon.
         if (shareEnabled)
         {
             int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
             MenuItem menuItem = menu.findItem(R.id.share);
             if (menuItem != null)
             {
                 menuItem.setShowAsAction(showAsAction);
                 if (menuItem != null)
                 {
                     menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                     menuItem.setIcon(R.drawable.ic_share_black_24dp);
                 }
             }
         }
         else
         {
             // Removing the item, rather than hiding it, means the R.id.share case below cannot be
             // reached from this menu.
             menu.removeItem(R.id.share);
         }
         
         return super.onCreateOptionsMenu(inflater, menu, true);
     }
 
     @Override
     public boolean onOptionsItemSelected(MenuItem item)
     {
         // Download, cancel, delete, stop and rewind behave like their context-menu counterparts,
         // and download never sets autoplay.
         switch (item.getItemId())
         {
         case R.id.download:
             if (audioCacheService != null)
             {
                 audioCacheService.startDownload(getCurrentFileUrl(), false, false);
             }
             else
             {
                 Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                 intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileUrl());
                 intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                 // Hand the download to the AudioCacheService.
                 startService(intent);
             }
             return true;
         case R.id.cancel_download:
             if (audioCacheService != null)
             {
                 audioCacheService.cancelDownload(getCurrentFileUrl());
             }
             return true;
         case R.id.goto_current_track:
             if (playlist != null)
             {
                 // Jumps within this activity to the playlist's current index. An index of -1
                 // means nothing is current and shows a toast; a missing playlist shows an error.
                 int index = playlist.getCurrentIndex(); 
                 if (index != -1)
                 {
                     showTrack(index);
                 }
                 else
                 {
                     Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                 }
             }
             else
             {
                 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
             }
             return true;
         case R.id.stop:
             if (isPlaylistActive())
             {
                 Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                 startService(intent);
             }
             return true;
         case R.id.rewind:
             if (isPlaylistActive())
             {
                 audioService.seekTo(0);
                 if (audioCacheService != null && playlist != null)
                 {
                     AudioItem currentItem = playlist.getCurrentItem();
                     if (currentItem != null)
                     {
                         audioCacheService.putInt(currentItem.uri, 0);
                     }
                 }
     
                 if (getSeekBar() != null && isPlayingThisTrack())
                 {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                 }
             }
             return true;
         case R.id.delete:
             if (audioCacheService != null)
             {
                 audioCacheService.deleteCachedFile(getCurrentFileUrl());
             }
             else
             {
                 Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                 intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileUrl());
                 // Hand the deletion to the AudioCacheService.
                 startService(intent);
             }
             return true;
         case R.id.preferences:
             // Opens the preferences screen, and onStart reads the play mode back on return.
             Intent settingsActivity = new Intent(this, PodcastPreferences.class);
             startActivity(settingsActivity);
             return true;
         case R.id.share:
         {
             // With a playlist but no item at trackIndex, the shared text stays empty. Without a
             // playlist it is the activity title.
             String txt = "";
             String shareTitle = getTitle().toString();
             if (playlist != null)
             {
                 AudioItem audioItem = playlist.getItem(trackIndex);
                 if (audioItem != null)
                 {
                     shareTitle = audioItem.title;
                     String artist = audioItem.artist;
                     String album = audioItem.album;
                     String pubDate = audioItem.date;
                     boolean hasArtist = artist != null && artist.length() > 0;
                     boolean hasAlbum = album != null && album.length() > 0;
                     boolean hasDate = pubDate != null && pubDate.length() > 0 && DateParser.parse(pubDate) != null;
                     // Builds e.g. "Title (Artist, Album, <short date>) <fileUrl>". Any missing
                     // part is left out along with its comma. A date that fails to parse is
                     // dropped.
                     if (hasArtist || hasAlbum || hasDate)
                     {
                         shareTitle += " (";
                         // With artist "A", no album and a date that parses, the result is "Title
                         // (A, <date>) uri". With only the album "B" and a date that fails to
                         // parse, it is "Title (B) uri".
                         if (hasArtist)
                         {
                             shareTitle += artist;
                             if (hasAlbum)
                             {
                                 shareTitle += ", " + album;
                             }
                             if (hasDate)
                             {
                                 Date date = DateParser.parse(pubDate);
                                 if (date != null)
                                 {
                                     shareTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                 }
                             }
                         }
                         else if (hasAlbum)
                         {
                             shareTitle += album;
                             if (hasDate)
                             {
                                 Date date = DateParser.parse(pubDate);
                                 if (date != null)
                                 {
                                     shareTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                 }
                             }
                         }
                         else if (hasDate)
                         {
                             Date date = DateParser.parse(pubDate);
                             if (date != null)
                             {
                                 shareTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                             }
                         }
                         shareTitle += ")";
                     }
                     shareTitle += " ";
                     shareTitle += audioItem.uri;
                     txt = shareTitle;
                 }
             }
             else
             {
                 txt = shareTitle;
             }
     
             Intent intent = new Intent(Intent.ACTION_SEND);
             intent.setType("text/plain");
             // The built text is placed inside the listening_to string and sent as a plain-text
             // ACTION_SEND.
             intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, txt));
             startActivity(intent);
             return true;
         }
         
         default:
             return super.onOptionsItemSelected(item);
         }
     }
 
     @Override
     public void onSaveInstanceState(Bundle savedInstanceState)
     {
         super.onSaveInstanceState(savedInstanceState);
         // Only trackIndex is saved. onCreate reads it back, and onStart shows it once a playlist
         // is loaded.
         savedInstanceState.putInt("Track", trackIndex);
     }
 
     @Override
     protected void onRestoreInstanceState(Bundle savedInstanceState)
     {
         super.onRestoreInstanceState(savedInstanceState);
     }
 
     @Override
     public void onBackPressed()
     {
         // Ends this activity explicitly before the default back handling runs.
         finish();
         super.onBackPressed();
     }
 
     /**
      * Wires the play, pause and buttons views to their click listeners and to the context menu,
      * resolves the analytics source id, and restores the saved trackIndex. Bundle.getInt returns
      * 0 for a missing key, so a bundle without "Track" selects index 0.
      */
     @Override
     public void onCreate(Bundle savedInstanceState)
     {
         super.onCreate(savedInstanceState);
 
         setToolbarTitle(R.string.Podcast28561_activity_title);
         
         if (playButton == null)
         {
             playButton = (ImageButton)findViewById(R.id.play);
         }
         if (playButton != null) 
         {
             playButton.setOnClickListener(playClickListener);
             // Registering the buttons for the context menu lets a long press open the full action
             // list built in onCreateContextMenu.
             registerForContextMenu(playButton);
         }
         
         if (pauseButton == null)
         {
             pauseButton = (ImageButton)findViewById(R.id.pause);
         }
         if (pauseButton != null) 
         {
             pauseButton.setOnClickListener(pauseClickListener);
             registerForContextMenu(pauseButton);
         }
         
         if (buttonsView == null)
         {
             buttonsView = findViewById(R.id.buttons);
         }
         if (buttonsView != null)
         {
             registerForContextMenu(buttonsView);
         }
         
         if (sourceId == -1)
         {
             sourceId = AnalyticsIds.getId(this, "com.mivorio.dev245803.app709825.Podcast28561");
         }
         
         if (savedInstanceState != null)
         {
             int show = savedInstanceState.getInt("Track");
             trackIndex = show;
             if (playlist != null && show != -1)
             {
                 showTrack(show);
             }
         }
         // The intent's TRACK_INDEX is shown only when a playlist is present and no track has been
         // chosen yet.
         if (playlist != null && trackIndex == -1)
         {
             Intent intent = getIntent();
             if (intent != null)
             {
                 int i = intent.getIntExtra("TRACK_INDEX", -1);            
                 playlist = Podcast28561_PlaylistManager.getPlaylist();
                 showTrack(i);
             }
         }
         
         // Init the ads.
         AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
         
         // Makes the volume keys adjust the music stream while this activity is in front.
         setVolumeControlStream(AudioManager.STREAM_MUSIC); 
         // -1 makes applyToolbarColor read the tint from the theme; onToolbarSwatchReady later
         // applies a swatch color.
         applyToolbarColor(-1);
     }
 
     /**
      * Receives colors from the toolbar swatch. A status-bar color of -1 leaves the backgrounds
      * untouched, and a toolbar color of -1 falls back to the theme tint.
      */
     @Override
     protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor)
     {
         if (statusBarColor != -1)
         {
             toolbarSwatchColor = statusBarColor;
             
             LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
             if (layout != null)
             {
                 layout.setBackgroundColor(toolbarSwatchColor);
             }
             
             LinearLayout headline = (LinearLayout)findViewById(R.id.episode_header);
             if (headline != null)
             {
                 headline.setBackgroundColor(toolbarSwatchColor);
             }
         }
         applyToolbarColor(toolbarColor);
     }
 
     /**
      * Handles playback broadcasts for state changes, positions, track changes and errors, and is
      * registered only between onStart and onStop.
      */
     public class AudioServiceReceiver extends BroadcastReceiver 
     {
         public AudioServiceReceiver()
         {
         }
 
         @Override
         public void onReceive(Context context, Intent intent)
         {
             String action = intent.getAction();
             if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action))
             {
                 String state = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
                 int sender = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
                 
                 AudioItem currentAudioItem = intent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");
                 
                 // Acts only on broadcasts from player type 2 about the playlist's current item,
                 // and only when that item is the one shown. Any other state change resets the
                 // bar, shows Play and starts blinking.
                 if (sender == 2 && playlist != null && currentAudioItem != null && playlist.getCurrentIndex() == trackIndex
                         && currentAudioItem.matches(playlist.getCurrentItem()))
                 {
                     // valueOf requires the STATE extra to name a PlaybackState constant exactly;
                     // a null or unknown name throws.
                     AudioService.PlaybackState streamState = AudioService.PlaybackState.valueOf(state);
                     updateControlButtons(streamState == AudioService.PlaybackState.Playing);
                     if (streamState == AudioService.PlaybackState.Playing)
                     {
                         refreshPlaybackUi();
                         startBlinking();
                         
                         CacheItem.CacheState type = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
                         
                         setStatusFromState(type);
                     }
                     else if (streamState == AudioService.PlaybackState.Paused)
                     {
                         stopBlinking();
                         
                         setStatusFromState(CacheItem.CacheState.PAUSED);
                     }
                     else if (streamState == AudioService.PlaybackState.Stopped)
                     {
                         resetSeekBar();
                         startBlinking();
                         
                         CacheItem.CacheState type = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
                         
                         setStatusFromState(type);
                     }
                     else if (streamState == AudioService.PlaybackState.Preparing)
                     {
                         startBlinking();
                         
                         if (playlist != null)
                         {
                             AudioItem item = playlist.getItem(trackIndex);
                             if (item != null)
                             {
                                 boolean isRemote = item.isRemote();
                                 boolean isCached = audioCacheService != null && audioCacheService.isCached(item.uri); 
                                 
                                 if (isRemote && !isCached)
                                 {
                                     setStatusText(getString(R.string.buffering));
                                 }
                             }
                         }
                     }
                     // The go-to item is refreshed only when the new state is Playing.
                     if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                     {
                         updateGotoTrackItem();
                     }
                 }
                 else
                 {
                     // Broadcasts about other tracks or senders leave this screen in a stopped
                     // look.
                     resetSeekBar();
                     updateControlButtons(false);
                     startBlinking();
                 }
             }
             else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action))
             {
                 String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
                 // Positions for other files are ignored. Matching ones move the bar and are
                 // stored, so the position is kept after leaving the screen.
                 if (isCurrentFile(fileUrl))
                 {
                     int seekpos = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
                     if (getSeekBar() != null)
                     {
                         seekBar.setProgress(seekpos);
                         setCurrentTime(TimeFormatter.formatMillis(seekpos));
                     }
                     // Remember the position in this audio item's cache.
                     if (audioCacheService != null)
                     {
                         audioCacheService.putInt(fileUrl, seekpos);
                     }
                 }
             }
             else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
             {
             }
             else if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action))
             {
                 int playingTrack = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", -1);
                 // Follows the service to its new track unless that track is already shown.
                 if (playingTrack != trackIndex)
                 {
                     showTrack(playingTrack);
                 }
             }
             else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action))
             {
                 // Errors are shown only while the service is bound.
                 if (audioService != null)
                 {
                     setStatusFromState(CacheItem.CacheState.ERROR);
                 }
             }
         }
     }
     
     /**
      * Handles cache broadcasts. Every branch except LOADED compares the url extra with
      * getCurrentFileUrl(), so other files are ignored.
      */
     public class AudioCacheServiceReceiver extends BroadcastReceiver 
     {
         public AudioCacheServiceReceiver()
         {
         }
 
         @Override
         public void onReceive(Context context, Intent intent)
         {
             String action = intent.getAction();
             if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action))
             {
                 String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                 // Only the load of this activity's own cache file refreshes the menus.
                 if (fileName != null && fileName.equals("Podcast28561_cache.dat"))
                 {
                     // For the current audio item, enable or disable the download menu items,
                     // depending on its cache state.
                     updateDownloadMenuItems();
                 }
             }
             else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING".equals(action))
             {
                 String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                 if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                 {
                     // For the current audio item, enable or disable the download menu items,
                     // depending on its cache state.
                     updateDownloadMenuItems();
                 }
             }
             else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
             {
                 String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
 
                 // A finished download and an already-cached file are handled alike: the progress
                 // bar hides and the menus refresh.
                 if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                 {
                     // Hide the download progress of the current item.
                     if (downloadProgress == null)
                     {
                         downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                     }
                     if (downloadProgress != null)
                     {
                         downloadProgress.setVisibility(View.GONE);
                     }
                     
                     // For the current audio item, enable or disable the download menu items,
                     // depending on its cache state.
                     updateDownloadMenuItems();
                     
                     // If the download was requested with autoplay, start playback.
                     boolean startPlaying = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                     // With autoplay the file plays through the service. If the service is already
                     // on this track, the cache records PLAYING with its live position; otherwise
                     // only the state is recorded.
                     if (startPlaying)
                     {
                         Intent playIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                         setStatusFromState(CacheItem.CacheState.PLAYING);
 
                         // Save the player position, if known, with the new state.
                         int playFrom = -1;
                         if(isPlayingThisTrack())
                         {
                             playFrom = audioService.getPosition();
                         }
                         if (audioCacheService != null && playlist != null)
                         {
                             if (playFrom != -1)
                             {
                                 audioCacheService.putItem(fileUrl, playFrom, CacheItem.CacheState.PLAYING);
                             }
                             else
                             {
                                 audioCacheService.putType(fileUrl, CacheItem.CacheState.PLAYING);
                             }
                         }
                         // No SEEK_TO extra is sent here, unlike in playTrack.
                         playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
                         playIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
                         startAndBindService(playIntent);
                     }
                     else
                     {
                         // Without autoplay the state becomes DOWNLOADED, and the bound service's
                         // position is stored with it when available.
                         setStatusFromState(CacheItem.CacheState.DOWNLOADED);
 
                         // Save the player position, if known, with the new state.
                         int seekto = -1;
                         if (audioService != null)
                         {
                             seekto = audioService.getPosition();
                         }
                         if (audioCacheService != null && playlist != null)
                         {
                             if (seekto != -1)
                             {
                                 audioCacheService.putItem(fileUrl, seekto, CacheItem.CacheState.DOWNLOADED);
                             }
                             else
                             {
                                 audioCacheService.putType(fileUrl, CacheItem.CacheState.DOWNLOADED);
                             }
                         }
                     }
                 }
             }
             else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action))
             {
                 String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
                 if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                 {
                     String state = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATUS");
                     if(state != null)
                     {
                         // The STATUS extra must be the name of a CacheState constant for valueOf.
                         CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(state);
                         setStatusFromState(cacheState);
                         updateDownloadMenuItems();
                     }
                 }
             }
             else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action))
             {
                 String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                 if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                 {
                     setStatusFromState(CacheItem.CacheState.CANCELLED);
                     updateDownloadMenuItems();
                 }
             }
             else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action))
             {
                 String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                 if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                 {
                     // Display deleted message, then go back to saved cache state for the file.
                     setStatusText(context.getString(R.string.status_deleted));
                     // After 4500 ms the deleted message gives way to the service's playing or
                     // paused state, or else to the file's cache state, and the menus refresh.
                     if (uiHandler != null)
                     {
                         uiHandler.postDelayed(new Runnable()
                         {
                             @Override
                             public void run()
                             {
                                 if (audioService != null)
                                 {
                                     // Fall back to audio service state first, if we have one.
                                     if (audioService.isPlaying())
                                     {
                                         setStatusFromState(CacheItem.CacheState.PLAYING);
                                     }
                                     else if (audioService.isPaused())
                                     {
                                         setStatusFromState(CacheItem.CacheState.PAUSED);
                                     }
                                     else if (audioCacheService != null)
                                     {
                                         setStatusFromState(audioCacheService.getType(getCurrentFileUrl()));
                                     }
                                 }
                                 else if (audioCacheService != null)
                                 {
                                     setStatusFromState(audioCacheService.getType(getCurrentFileUrl()));
                                 }
                                 updateDownloadMenuItems();
                             }
                         }, 4500);
                     }
                     Toast.makeText(Podcast28561_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                 }
             }
             else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action))
             {
                 String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
                 if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                 {
                     // Error text from the broadcast is shown through the error_message format;
                     // without it, the generic ERROR label is used.
                     String error = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                     if (error != null && error.length() > 0)
                     {
                         setStatusText(context.getString(R.string.error_message, error));
                     }
                     else
                     {
                         setStatusFromState(CacheItem.CacheState.ERROR);
                     }
                     updateDownloadMenuItems();
                 }
             }
         }
     }
 
     /**
      * Handles downloader progress, cancel and error broadcasts for the shown file, driving the
      * status text and the download progress bar.
      */
     public class FileDownloaderReceiver extends BroadcastReceiver 
     {
         public FileDownloaderReceiver()
         {
         }
 
         @Override
         public void onReceive(Context context, Intent intent)
         {
             String action = intent.getAction();
             if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS".equals(action))
             {
                 String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                 if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                 {
                     long progress = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES", 0);
                     long max = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.TOTAL_BYTES", 0);
                     // With a known total, the bar's max and progress both go through
                     // toProgressValue, so they stay comparable, and the bar hides once progress
                     // reaches max. A total of 0 shows only the byte count.
                     if (max > 0)
                     {
                         String size = context.getString(R.string.downloading_x_of_y_bytesize);
                         String text = TimeFormatter.formatByteProgress(context, progress, max, size);
                         setStatusText(text);
                         
                         int displayProgress = TimeFormatter.toProgressValue(progress);
                         int displayMax = TimeFormatter.toProgressValue(max);
                         
                         if (downloadProgress == null)
                         {
                             downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                         }
                         if (downloadProgress != null)
                         {
                             downloadProgress.setMax(displayMax); 
                             downloadProgress.setProgress(displayProgress);
                             downloadProgress.setVisibility(displayProgress < displayMax ? View.VISIBLE : View.GONE);
                         }
                     }
                     else
                     {
                         String size = context.getString(R.string.downloading_x_bytesize);
                         String text = TimeFormatter.formatByteSize(context, progress, size);
                         setStatusText(text);
                     }
                     
                     // Menus are refreshed on every progress update, so cancel stays available
                     // while the download runs.
                     updateDownloadMenuItems();
                 }
             }
             else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED".equals(action))
             {
                 String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                 if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                 {
                     // Cancellation shows the CANCELLED label, hides the progress bar and
                     // refreshes the menus.
                     setStatusFromState(CacheItem.CacheState.CANCELLED);
                     if (downloadProgress == null)
                     {
                         downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                     }
                     if (downloadProgress != null)
                     {
                         downloadProgress.setVisibility(View.GONE);
                     }
 
                     updateDownloadMenuItems();
                 }
             }
             else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR".equals(action))
             {
                 String fileUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                 if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl()))
                 {
                     String error = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                     if (error != null && error.length() > 0)
                     {
                         setStatusText(context.getString(R.string.error_message, error));
                     }
                     else
                     {
                         setStatusFromState(CacheItem.CacheState.ERROR);
                     }
                     
                     if (downloadProgress == null)
                     {
                         downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                     }
                     if (downloadProgress != null)
                     {
                         downloadProgress.setVisibility(View.GONE);
                     }
                     updateDownloadMenuItems();
                 }
             }
         }
     }
 }
