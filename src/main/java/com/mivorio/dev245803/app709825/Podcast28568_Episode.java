/*
 * Shows one podcast episode from the playlist held by Podcast28568_PlaylistManager and drives its
 * playback and caching through two bound services: AudioService plays, and AudioCacheService
 * tracks download state and saved positions. onStart fetches the playlist, fills the screen with
 * showTrack, binds both services and registers three broadcast receivers. onStop saves the cache
 * file, unbinds and unregisters. The services connect after the screen is first drawn, so their
 * connection callbacks redo status, seek position and menus. The receivers then keep the status
 * line, seek bar, play/pause buttons and menu items in step, and act only on broadcasts whose URI
 * is the shown track's. Shared state is the playlist, trackIndex, the two service references and
 * views looked up on first use.
 */
package com.mivorio.dev245803.app709825;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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

public class Podcast28568_Episode extends MivorioActivity
{
  /**
   * Gates the two download entries of the context menu and the download, cancel and delete group
   * in onPrepareOptionsMenu. Being static, one value is shared by every instance of this screen.
   */
  private static boolean downloadEnabled = false;

  /**
   * Reacts to cache-service broadcasts. Every action except LOADED is ignored unless the URI extra
   * equals getCurrentUri(), so events for other episodes in the same cache leave this screen
   * alone.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // LOADED is matched by cache file name instead of URI: once this podcast's cache file is
      // loaded, any item's cached state may have changed, so only the menu is recomputed.
      if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
        if ((fileName != null) && (fileName.equals("Podcast28568_cache.dat")))
          Podcast28568_Episode.this.updateMenuItems();
      }
      else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        // getCurrentUri() returns "" when no item is shown, and the length check stops an empty
        // extra from matching that case.
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast28568_Episode.this.getCurrentUri())))
          Podcast28568_Episode.this.updateMenuItems();
      }
      else if (("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          // The progress bar is hidden before the status changes, because the file is now complete
          // or was already in the cache.
          resetDownloadProgressView(Podcast28568_Episode.this);
          Podcast28568_Episode.this.updateMenuItems();
          // With AUTOPLAY set, playback of trackIndex starts at once. The status and the stored
          // state become PLAYING before the service is started, so the screen reads PLAYING even
          // before the service's first state broadcast arrives.
          if (intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false))
          {
            Intent playIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, Podcast28568_Episode.this.getApplicationContext(), AudioService.class);
            Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.PLAYING);
            // saveCacheState stores a position only when the service is already on this track;
            // right after a download it usually is not, so only the state is written.
            saveCacheState(Podcast28568_Episode.this, fromUri, CacheItem.CacheState.PLAYING);
            playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", Podcast28568_Episode.this.trackIndex);
            playIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
            Podcast28568_Episode.this.startAndBind(playIntent);
          }
          else
          {
            Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.DOWNLOADED);
            saveCacheState(Podcast28568_Episode.this, fromUri, CacheItem.CacheState.DOWNLOADED);
          }
        }
      }
      else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          // The "deleted" message is shown at once; the delayed task below replaces it with a
          // status read from the services.
          Podcast28568_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
          if (Podcast28568_Episode.this.handler != null)
            Podcast28568_Episode.this.handler.postDelayed(new Runnable()
            {
              @Override
              public final void run()
              {
                // Live playback wins over the stored cache type: playing or paused is shown from
                // the audio service, and only when it is idle, or absent, is the cache type used.
                // When the cache service is missing too, the deleted message stays.
                if (Podcast28568_Episode.this.audioService != null)
                {
                  if (Podcast28568_Episode.this.audioService.isPlaying())
                    Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.PLAYING);
                  else if (Podcast28568_Episode.this.audioService.isPaused())
                    Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.PAUSED);
                  else if (Podcast28568_Episode.this.audioCacheService != null)
                    Podcast28568_Episode.this.setStatusText(Podcast28568_Episode.this.audioCacheService.getType(Podcast28568_Episode.this.getCurrentUri()));
                }
                else if (Podcast28568_Episode.this.audioCacheService != null)
                {
                  Podcast28568_Episode.this.setStatusText(Podcast28568_Episode.this.audioCacheService.getType(Podcast28568_Episode.this.getCurrentUri()));
                }
                Podcast28568_Episode.this.updateMenuItems();
              }
            }
            , 4500L);
          Toast.makeText(Podcast28568_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
          Podcast28568_Episode.this.updateMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action))
      {
        // Unlike the other cache actions, this one and STATUS_CHANGE carry the URI in the FILE
        // extra instead of FROM_URI.
        String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
          // A message from the sender is wrapped in the error_message format; without one, the
          // generic ERROR label is shown.
          if ((errorMessage != null) && (errorMessage.length() > 0))
            Podcast28568_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          else
            Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
          Podcast28568_Episode.this.updateMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
        if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          String status = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATUS");
          if (status != null)
          {
            // The status extra must be the exact name of a CacheState constant; Enum.valueOf
            // throws IllegalArgumentException for any other string.
            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
            Podcast28568_Episode.this.setStatusText(cacheState);
            Podcast28568_Episode.this.updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Reacts to AudioService broadcasts about state, position, track and errors. Registered in
   * onStart and unregistered in onStop, so nothing arrives while the screen is stopped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
        int type = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");
        // The state is applied only when the sender is player type 2 and the service's current
        // item matches this screen's track at trackIndex. In every other case this screen is not
        // what is playing, so it falls back to a zeroed seek bar, the play button and a blinking
        // time.
        if ((type == 2) && (Podcast28568_Episode.this.playlist != null) && (currentItem != null) && (Podcast28568_Episode.this.playlist.getCurrentIndex() == Podcast28568_Episode.this.trackIndex) && (currentItem.matches(Podcast28568_Episode.this.playlist.getCurrentItem())))
        {
          // The STATE extra must be present and name a PlaybackState constant, or valueOf throws.
          applyPlaybackState(Podcast28568_Episode.this, AudioService.PlaybackState.valueOf(state));
          // Only a change to Playing can move the service to another track of the playlist, so the
          // goto item is checked then.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
            Podcast28568_Episode.this.updateGotoItem();
        }
        else
        {
          Podcast28568_Episode.this.resetSeekBar();
          Podcast28568_Episode.this.updatePlayPauseButtons(false);
          Podcast28568_Episode.this.startBlinking();
        }
      }
      else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action))
      {
        String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
        // Positions for other files are dropped. For the shown file, the position goes both to the
        // seek bar and into the cache service, so reopening the episode resumes there.
        if (Podcast28568_Episode.this.isCurrentFile(fileUri))
        {
          int position = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
          if (Podcast28568_Episode.this.getSeekBar() != null)
          {
            Podcast28568_Episode.this.seekBar.setProgress(position);
            Podcast28568_Episode.this.setTimeCurrent(TimeFormatter.formatMillis(position));
          }
          if (Podcast28568_Episode.this.audioCacheService != null)
            Podcast28568_Episode.this.audioCacheService.putInt(fileUri, position);
        }
      }
      else if (!"com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action))
        {
          int newIndex = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", -1);
          // When the service moves on to another track, the screen follows it; showTrack ignores
          // an index with no item, including the -1 default.
          if (newIndex != Podcast28568_Episode.this.trackIndex)
            Podcast28568_Episode.this.showTrack(newIndex);
        }
        else if (("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action)) && (Podcast28568_Episode.this.audioService != null))
        {
          // A playback error shows the ERROR label without checking which track the error was for.
          Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Reacts to per-byte download progress, cancellation and errors for the shown URI. DOWNLOADED is
   * in its filter but has no branch here, so this receiver ignores it.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          long currentBytes = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.TOTAL_BYTES", 0L);
          // A known total shows "x of y" and moves the progress bar; with a total of 0 or less,
          // for example an unknown length, only the byte count is shown and the bar is left as it
          // is.
          if (totalBytes > 0L)
          {
            Podcast28568_Episode.this.setStatusMessage(TimeFormatter.formatByteProgress(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            updateDownloadProgress(Podcast28568_Episode.this, TimeFormatter.toProgressValue(currentBytes), TimeFormatter.toProgressValue(totalBytes));
          }
          else
          {
            Podcast28568_Episode.this.setStatusMessage(TimeFormatter.formatByteSize(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
          }
          // Called on every progress broadcast; updateMenuItems invalidates the menu only when a
          // visibility flips, so repeated ticks cost little.
          Podcast28568_Episode.this.updateMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
          // The progress bar is hidden on cancel and on error so a half-filled bar does not
          // linger.
          resetDownloadProgressView(Podcast28568_Episode.this);
          Podcast28568_Episode.this.updateMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0))
            Podcast28568_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          else
            Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
          resetDownloadProgressView(Podcast28568_Episode.this);
          Podcast28568_Episode.this.updateMenuItems();
        }
      }
    }
  }

  /**
   * Starts playback in the preferred mode held in playerType, which onStart reads from
   * PodcastPreferences.
   */
  private final class PlayClickListener
      implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      playTrack(playerType);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Pauses only if the service is on this track; see pausePlayback.
   */
  private final class PauseClickListener
      implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      pausePlayback();
    }
  }

  /**
   * One checker shared by all instances; isParentReachable asks it with the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private AudioCacheService audioCacheService;
  /**
   * On connect, keeps the service, selects this podcast's cache file and refreshes status,
   * position and menu. The stored position is applied only when the audio service is missing or on
   * another track, so a live position is not overwritten by an older stored one.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      Podcast28568_Episode.this.audioCacheService = ((AudioCacheService)serviceBinder.serviceRef.get());
      // Marked bound even when serviceRef.get() gives null, so onStop still calls unbindService.
      Podcast28568_Episode.this.cacheServiceBound = true;
      if(Podcast28568_Episode.this.audioCacheService != null)
      {
        // selectCache must come before the getType and getInt lookups below, or they would read
        // from whatever cache was selected before.
        Podcast28568_Episode.this.audioCacheService.selectCache("Podcast28568_cache.dat");
        if(Podcast28568_Episode.this.playlist != null)
        {
          AudioItem item = Podcast28568_Episode.this.playlist.getItem(Podcast28568_Episode.this.trackIndex);
          if(item != null)
          {
            Podcast28568_Episode.this.updateStatusFor(item.uri);
            if(Podcast28568_Episode.this.audioService != null)
            {
              Playlist servicePlaylist = Podcast28568_Episode.this.audioService.getPlaylist();
              boolean serviceOnThisTrack = (Podcast28568_Episode.this.playlist.isSameAs(servicePlaylist)) && (Podcast28568_Episode.this.audioService.currentTrackIndex == Podcast28568_Episode.this.trackIndex);
              if(!serviceOnThisTrack)
                Podcast28568_Episode.this.updateProgressFor(item.uri);
            }
            else
            {
              Podcast28568_Episode.this.updateProgressFor(item.uri);
            }
          }
          Podcast28568_Episode.this.updateMenuItems();
        }
      }
    }
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // The binding stays requested, so onStart does not bind again until onStop clears both
      // flags.
      Podcast28568_Episode.this.cacheServiceBound = false;
      Podcast28568_Episode.this.audioCacheService = null;
    }
  };
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * On connect, keeps the service, refreshes the seek bar and reconciles playlists. If both hold
   * the same playlist, the screen adopts the service's instance. If the service has none, or
   * another one while idle, it is given this screen's playlist with player type 2. A service busy
   * with another playlist is left alone.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      Podcast28568_Episode.this.audioService = ((AudioService)serviceBinder.serviceRef.get());
      if(Podcast28568_Episode.this.audioService != null)
      {
        Podcast28568_Episode.this.audioServiceBound = true;
        Podcast28568_Episode.this.bindSeekBar();
        if(Podcast28568_Episode.this.playlist != null)
        {
          Playlist servicePlaylist = Podcast28568_Episode.this.audioService.getPlaylist();

          if((servicePlaylist != null) && (servicePlaylist.size() != 0))
          {
            if(Podcast28568_Episode.this.playlist.isSameAs(servicePlaylist))
            {
              // Using the service's own instance means getCurrentIndex() reports the track the
              // service is on.
              Podcast28568_Episode.this.playlist = servicePlaylist;
            }
            else if((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing)
                && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused))
            {
              // the service is idle, so it can take over this episode's playlist
              Podcast28568_Episode.this.audioService.setPlaylist(Podcast28568_Episode.this.playlist);
              Podcast28568_Episode.this.audioService.playerType = 2;
            }
          }
          else
          {
            // A null or empty service playlist is replaced without checking the playback state.
            Podcast28568_Episode.this.audioService.setPlaylist(Podcast28568_Episode.this.playlist);
            Podcast28568_Episode.this.audioService.playerType = 2;
          }
          // Lets onPrepareOptionsMenu recompute the goto item now that the service's playlist is
          // known.
          Podcast28568_Episode.this.supportInvalidateOptionsMenu();
          // If the service is paused on this very track, the time text stops blinking and stays
          // visible.
          if((Podcast28568_Episode.this.audioService != null)
              && (Podcast28568_Episode.this.playlist.getCurrentIndex() == Podcast28568_Episode.this.trackIndex)
              && (Podcast28568_Episode.this.audioService.playbackState == AudioService.PlaybackState.Paused))
          {
            AudioItem currentItem = Podcast28568_Episode.this.playlist.getCurrentItem();
            if((currentItem != null) && (currentItem.matches(Podcast28568_Episode.this.audioService.getCurrentItem())))
              Podcast28568_Episode.this.stopBlinking();
          }
        } else {
          // With no playlist of our own yet, the service's playlist is taken only if the service
          // runs player type 2 and the playlist was built for this class, matched by full class
          // name or by a part of it. Its current track is then shown.
          Playlist servicePlaylist = Podcast28568_Episode.this.audioService.getPlaylist();
          if((servicePlaylist != null) && (servicePlaylist.size() > 0) && (Podcast28568_Episode.this.audioService.getPlayerType() == 2))
          {
            String className = Podcast28568_Episode.this.getClass().getName();
            if((className.equals(servicePlaylist.className)) || (className.contains(servicePlaylist.className)))
            {
              Podcast28568_Episode.this.playlist = servicePlaylist;
              Podcast28568_Episode.this.showTrack(Podcast28568_Episode.this.playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Podcast28568_Episode.this.audioServiceBound = false;
      Podcast28568_Episode.this.audioService = null;
    }
  };
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each tick flips the current-time text between visible and invisible; blinkVisible holds the
   * state the next tick applies. Nothing happens before timeCurrent has been looked up.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Podcast28568_Episode.this.timeCurrent != null) {
        if (Podcast28568_Episode.this.blinkVisible) {
          Podcast28568_Episode.this.timeCurrent.setVisibility(View.VISIBLE);
        } else {
          Podcast28568_Episode.this.timeCurrent.setVisibility(View.INVISIBLE);
        }
        Podcast28568_Episode.this.blinkVisible = !Podcast28568_Episode.this.blinkVisible;
      }
    }
  });
  private boolean blinkVisible;
  /**
   * The bind flags pair up: requested is set when bindService is called, bound when the connection
   * arrives. onStop unbinds if either is set, because a bind still pending also needs
   * unbindService.
   */
  private boolean cacheBindRequested;
  private boolean cacheServiceBound;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private MenuItem downloadItem;
  private ProgressBar downloadProgress;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private MenuItem gotoCurrentTrackItem;
  /**
   * Created with the activity, so it runs its tasks on the looper of the thread that built the
   * activity; the DELETED receiver posts its delayed status refresh here.
   */
  private final Handler handler = new Handler();
  private boolean audioBindRequested;
  private boolean audioServiceBound;
  private View buttonsView;
  /**
   * -1 means not yet looked up; onCreate resolves it once through AnalyticsIds.
   */
  int analyticsId = -1;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  /**
   * Replaced in onStart by the saved preference; STREAM holds until then.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  /**
   * Refreshes the seek bar and time text once a second while the service is playing. Position is
   * taken only when the service is on this track, and 0 or less shows 0:00. It reposts itself only
   * while playing, so a pause ends the loop, and bindSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if(Podcast28568_Episode.this.seekBar != null && Podcast28568_Episode.this.audioService != null && (Podcast28568_Episode.this.audioService.isPlaying() || Podcast28568_Episode.this.audioService.isPaused())) {
          if((Podcast28568_Episode.this.playlist != null) && (Podcast28568_Episode.this.playlist.isSameAs(Podcast28568_Episode.this.audioService.getPlaylist()))
              && (Podcast28568_Episode.this.audioService.currentTrackIndex == Podcast28568_Episode.this.trackIndex))
          {
            int position = Podcast28568_Episode.this.audioService.getPosition();

            if(position > 0)
            {
              Podcast28568_Episode.this.seekBar.setProgress(position);
              Podcast28568_Episode.this.setTimeCurrent(TimeFormatter.formatMillis(position));
            }
            else
            {
              Podcast28568_Episode.this.seekBar.setProgress(0);
              Podcast28568_Episode.this.setTimeCurrent("0:00");
            }
          }

          if(Podcast28568_Episode.this.audioService.isPlaying())
            Podcast28568_Episode.this.seekBar.postDelayed(Podcast28568_Episode.this.progressUpdater, 1000L);
        }
    }

  };
  private SeekBar seekBar;
  private boolean showShareAction = false;
  private TextView statusText;
  private TextView timeCurrent;
  private TextView timeTotal;
  private int toolbarColor;
  /**
   * Tint for icons and texts; applyTint replaces it from the theme or the toolbar swatch.
   */
  private int tintColor = 0xDFFFFFFF;
  /**
   * -1 means no track is shown. Saved under "Track" and restored in onCreate.
   */
  private int trackIndex = -1;

  /**
   * False while the cache service is unbound. Otherwise any state other than queued, downloading,
   * downloaded or playing allows a download, so NONE, CANCELLED or ERROR let the user try again.
   */
  private boolean canDownload(String uri)
  {
    boolean allowed = false;
    if (this.audioCacheService != null)
    {
      CacheItem.CacheState cacheState = this.audioCacheService.getType(uri);
      if ((cacheState != CacheItem.CacheState.QUEUED) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING))
        allowed = true;
    }
    return allowed;
  }

  /**
   * The empty-string check matters because getCurrentUri() returns "" when nothing is shown; an
   * empty URI is never treated as the current file.
   */
  private boolean isCurrentFile(String uri)
  {
    return (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()));
  }

  /**
   * True only when the service holds this playlist and sits on the shown track; isPlaylistActive
   * drops the track condition.
   */
  private boolean isCurrentTrackActive()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.audioService.currentTrackIndex == this.trackIndex);
  }

  private boolean isPlaylistActive()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  private boolean isQueuedOrDownloading(String uri)
  {
    boolean queuedOrDownloading = false;
    if (this.audioCacheService != null)
    {
      CacheItem.CacheState cacheState = this.audioCacheService.getType(uri);
      if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING))
        queuedOrDownloading = true;
    }
    return queuedOrDownloading;
  }

  /**
   * Adds an entry only if its id is not yet in the menu, so each id appears at most once.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int titleRes)
  {
    if (menu.findItem(itemId) == null)
      menu.add(0, itemId, 0, titleRes);
  }

  /**
   * Only the track the service is on can be paused from here. The stored type is set to PAUSED
   * before the request, so later status lookups agree with the pause.
   */
  private void pausePlayback()
  {
    if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.audioService.currentTrackIndex == this.trackIndex))
    {
      if (this.audioCacheService != null)
        this.audioCacheService.putType(getCurrentUri(), CacheItem.CacheState.PAUSED);
      startService(new Intent("com.mivorio.dev245803.app709825.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }
  }

  /**
   * Plays the shown track and first hands this playlist to the service with player type 2 and
   * cache use on. Local and asset items play at once. Remote items play from the cache if cached,
   * or are streamed in STREAM mode. In any other mode they are downloaded when canDownload allows
   * it. Each path stores the seek bar position first; with the bar at 90000, SEEK_TO is 90000 and
   * 90000 is saved for the URI.
   */
  private void playTrack(PlayerType playMode)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(this.trackIndex)))
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        this.audioService.setUseCache(true);
      }
      AudioItem item = this.playlist.getItem(this.trackIndex);
      if (item != null)
      {
        if ((item.isLocal()) || (item.isAsset()))
        {
          Intent playIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", this.trackIndex);
          playIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
          int position = getSeekPosition();
          playIntent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", position);
          if (this.audioCacheService != null)
            this.audioCacheService.putInt(item.uri, position);
          setStatusText(CacheItem.CacheState.PLAYING);
          // startAndBind binds too, so a screen whose service was not yet connected gets the
          // connection callback and its seek bar updates.
          startAndBind(playIntent);
        }
        else if (item.isRemote())
        {
          if (this.audioCacheService != null)
          {
            if (this.audioCacheService.isCached(item.uri))
            {
              Intent playIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", this.trackIndex);
              playIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
              int position = getSeekPosition();
              playIntent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", position);
              this.audioCacheService.putInt(item.uri, position);
              if ((this.audioService != null) && (isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isPlayingFromCache()))
                setStatusText(CacheItem.CacheState.STREAMING);
              else
                setStatusText(CacheItem.CacheState.PLAYING);
              startAndBind(playIntent);
            }
            else if (playMode == PlayerType.STREAM)
            {
              Intent playIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              playIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", this.trackIndex);
              playIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
              int position = getSeekPosition();
              playIntent.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", position);
              this.audioCacheService.putInt(item.uri, position);
              if ((this.audioService != null) && (isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isStreaming()))
                setStatusText(CacheItem.CacheState.PLAYING);
              else
                setStatusText(CacheItem.CacheState.STREAMING);
              startAndBind(playIntent);
            }
            else if (canDownload(item.uri))
            {
              // Downloading needs a non-empty URI and external storage; the seek position is
              // stored first so later playback can resume there. A refused start shows a toast.
              String uri = item.uri;
              if ((uri != null) && (uri.length() > 0))
              {
                if (NetworkPolicy.isExternalStorageAvailable())
                {
                  this.audioCacheService.putInt(item.uri, getSeekPosition());
                  if (!this.audioCacheService.startDownload(uri, false, true))
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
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
            // With no cache service bound, a remote item can be neither checked, streamed nor
            // downloaded, so nothing is played.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  private void resetSeekBar()
  {
    // The seek bar may have been cleared by onStop, so it is looked up again before resetting.
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setTimeCurrent("0:00");
  }

  /**
   * The bar is GONE (8) once progress reaches max and VISIBLE (0) before that; 40 of 100 is
   * visible, 100 of 100 hides it. Both values come through the same toProgressValue, so they share one
   * unit.
   */
  private static void updateDownloadProgress(Podcast28568_Episode screen, int progress, int max)
  {
    if (screen.downloadProgress == null)
      screen.downloadProgress = ((ProgressBar)screen.findViewById(R.id.download_progress));
    if (screen.downloadProgress != null)
    {
      screen.downloadProgress.setMax(max);
      screen.downloadProgress.setProgress(progress);
      screen.downloadProgress.setVisibility(progress < max ? 0 : 8);
    }
  }

  private static void resetDownloadProgressView(Podcast28568_Episode screen)
  {
    if (screen.downloadProgress == null)
      screen.downloadProgress = ((ProgressBar)screen.findViewById(R.id.download_progress));
    if (screen.downloadProgress != null)
      screen.downloadProgress.setVisibility(View.GONE);
  }

  /**
   * Maps a playback state broadcast for this track to the screen: which button shows, whether the
   * time blinks and which status is shown. Playing and Stopped prefer the stored cache type over
   * their fallback through resolveState. Preparing shows "buffering" only for a remote item not in
   * the cache. Any other state changes only the buttons.
   */
  private static void applyPlaybackState(Podcast28568_Episode screen, AudioService.PlaybackState state)
  {
    screen.updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
    if (state == AudioService.PlaybackState.Playing)
    {
      // Rebinding reads the duration and position from the service and restarts the once-a-second
      // progress loop.
      screen.bindSeekBar();
      screen.startBlinking();
      screen.setStatusText(screen.resolveState(screen.getCurrentUri(), CacheItem.CacheState.PLAYING));
    }
    else if (state == AudioService.PlaybackState.Paused)
    {
      screen.stopBlinking();
      screen.setStatusText(CacheItem.CacheState.PAUSED);
    }
    else if (state == AudioService.PlaybackState.Stopped)
    {
      screen.resetSeekBar();
      screen.startBlinking();
      screen.setStatusText(screen.resolveState(screen.getCurrentUri(), CacheItem.CacheState.STOPPED));
    }
    else if (state == AudioService.PlaybackState.Preparing)
    {
      screen.startBlinking();
      if (screen.playlist != null)
      {
        AudioItem item = screen.playlist.getItem(screen.trackIndex);
        if ((item != null) && (item.isRemote()) && ((screen.audioCacheService == null) || (!screen.audioCacheService.isCached(item.uri))))
          screen.setStatusMessage(screen.getString(R.string.buffering));
      }
    }
  }

  /**
   * When the audio service is on this track, the state is stored together with the live position.
   * Otherwise -1 stands for "no position" and only the state is stored. Nothing is stored
   * without a URI, the cache service and a playlist.
   */
  private static void saveCacheState(Podcast28568_Episode screen, String uri, CacheItem.CacheState state)
  {
    if ((uri != null) && (screen.audioCacheService != null) && (screen.playlist != null))
    {
      int position;
      if (screen.isCurrentTrackActive())
        position = screen.audioService.getPosition();
      else
        position = -1;
      if (position != -1)
        screen.audioCacheService.putItem(uri, position, state);
      else
        screen.audioCacheService.putType(uri, state);
    }
  }

  /**
   * These setters look up their view on first use; onStop clears statusText and seekBar, so they
   * are found again after a restart.
   */
  private void setTimeCurrent(String text)
  {
    if (this.timeCurrent == null)
      this.timeCurrent = ((TextView)findViewById(R.id.time_current));
    if (this.timeCurrent != null)
      this.timeCurrent.setText(text);
  }

  private void setTimeTotal(String text)
  {
    if (this.timeTotal == null)
      this.timeTotal = ((TextView)findViewById(R.id.time_total));
    if (this.timeTotal != null)
      this.timeTotal.setText(text);
  }

  private void setStatusMessage(String message)
  {
    if (this.statusText == null)
      this.statusText = ((TextView)findViewById(R.id.status_text));
    if (this.statusText != null)
      this.statusText.setText(message);
  }

  private void setStatusText(CacheItem.CacheState state)
  {
    if (this.statusText == null)
      this.statusText = ((TextView)findViewById(R.id.status_text));
    if (this.statusText != null)
    {
      // STOPPED and READY clear the status line; every other state shows its label.
      if ((state != CacheItem.CacheState.STOPPED) && (state != CacheItem.CacheState.READY))
        this.statusText.setText(state.getLabel(this));
      else
        this.statusText.setText("");
    }
  }

  /**
   * Starts the service before binding, so playback continues after this screen unbinds in onStop.
   * When not yet bound, the connection callback will call bindSeekBar; when already bound, it is
   * called here at once.
   */
  private void startAndBind(Intent intent)
  {
    startService(intent);
    if (!this.audioServiceBound)
    {
      this.audioBindRequested = true;
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      return;
    }
    bindSeekBar();
  }

  private void startBlinking()
  {
    // Needs timeCurrent already looked up; before that, blinking does not start.
    if ((this.blinker != null) && (this.timeCurrent != null))
    {
      this.blinker.start();
      this.timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  private void stopBlinking()
  {
    if (this.blinker != null)
      this.blinker.stop();
    if (this.timeCurrent != null)
      this.timeCurrent.setVisibility(View.VISIBLE);
  }

  /**
   * The goto item is visible only when the service plays this playlist but sits on a track other
   * than the shown one. The menu is invalidated only when visibility actually changes.
   */
  private void updateGotoItem()
  {
    boolean visible = true;
    if (this.gotoCurrentTrackItem != null)
    {
      boolean wasVisible = this.gotoCurrentTrackItem.isVisible();
      if ((this.audioService == null) || (this.trackIndex == -1) || (!isPlaylistActive()) || ((this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex)))
        visible = false;
      if (wasVisible != visible)
      {
        this.gotoCurrentTrackItem.setVisible(visible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Reads the stored cache type and uses fallback only when it is NONE or no cache service is
   * bound. For example, DOWNLOADED with fallback PLAYING gives DOWNLOADED, and NONE gives PLAYING.
   */
  private CacheItem.CacheState resolveState(String uri, CacheItem.CacheState fallback)
  {
    CacheItem.CacheState cacheState;
    if (this.audioCacheService != null)
      cacheState = this.audioCacheService.getType(uri);
    else
      cacheState = CacheItem.CacheState.NONE;
    return cacheState == CacheItem.CacheState.NONE ? fallback : cacheState;
  }

  /**
   * Keeps download, cancel and delete in step with the cache between menu rebuilds. Download needs
   * a remote, uncached item that canDownload allows; cancel needs it to be DOWNLOADING; delete
   * needs a remote, cached item. Without a cache service or playlist, all three are hidden, and
   * invalidation happens only on a change.
   */
  private void updateMenuItems()
  {
    boolean changed = false;
    if ((this.audioCacheService != null) && (this.playlist != null))
    {
      String uri = getCurrentUri();
      AudioItem item = this.playlist.getItem(this.trackIndex);
      boolean remoteUncached = (item != null) && (item.isRemote()) && (!this.audioCacheService.isCached(uri));
      if (this.downloadItem != null)
      {
        boolean wasVisible = this.downloadItem.isVisible();
        boolean visible = (remoteUncached) && (canDownload(uri));
        if (wasVisible != visible)
        {
          this.downloadItem.setVisible(visible);
          changed = true;
        }
      }
      if (this.cancelDownloadItem != null)
      {
        boolean wasVisible = this.cancelDownloadItem.isVisible();
        boolean visible = (remoteUncached) && (this.audioCacheService != null) && (this.audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING);
        if (wasVisible != visible)
        {
          this.cancelDownloadItem.setVisible(visible);
          changed = true;
        }
      }
      if (this.deleteItem != null)
      {
        boolean wasVisible = this.deleteItem.isVisible();
        boolean visible = (item != null) && (item.isRemote()) && (this.audioCacheService.isCached(getCurrentUri()));
        if (wasVisible != visible)
        {
          this.deleteItem.setVisible(visible);
          changed = true;
        }
      }
    }
    else
    {
      if ((this.downloadItem != null) && (this.downloadItem.isVisible()))
      {
        this.downloadItem.setVisible(false);
        changed = true;
      }
      if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible()))
      {
        this.cancelDownloadItem.setVisible(false);
        changed = true;
      }
      if ((this.deleteItem != null) && (this.deleteItem.isVisible()))
      {
        this.deleteItem.setVisible(false);
        changed = true;
      }
    }
    if (changed)
      supportInvalidateOptionsMenu();
  }

  /**
   * Exactly one of play and pause is shown: 8 is View.GONE and 0 is View.VISIBLE. A tap on the
   * button area goes to pause while playing and to play otherwise.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    int visibility = 0;
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.buttonsView == null)
      this.buttonsView = findViewById(R.id.buttons);
    if (this.buttonsView != null)
      this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
    if (this.playButton != null)
      this.playButton.setVisibility(playing ? 8 : 0);
    if (this.pauseButton != null)
      this.pauseButton.setVisibility(!playing ? 8 : visibility);
  }

  /**
   * Applies a stored resume position; 0 or a negative value leaves the seek bar and time as they
   * are.
   */
  private void updateProgressFor(String uri)
  {
    if (this.audioCacheService != null)
    {
      int position = this.audioCacheService.getInt(uri);
      if ((position > 0) && (getSeekBar() != null))
      {
        this.seekBar.setProgress(position);
        setTimeCurrent(TimeFormatter.formatMillis(position));
      }
    }
  }

  /**
   * Looks up the seek bar afresh and does nothing more without the audio service. When the service
   * is prepared on this track, it takes max, position and total time from the service and starts
   * the progress loop if playing. Otherwise it shows the stored position for the track, or 0. It
   * then installs the drag listener and sets the buttons.
   */
  private void bindSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((this.seekBar != null) && (this.audioService != null))
    {
      boolean serviceOnThisTrack = (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.audioService.currentTrackIndex == this.trackIndex);
      if ((this.audioService.isPrepared()) && (serviceOnThisTrack))
      {
        this.seekBar.setMax(this.audioService.getDuration());
        int position = this.audioService.getPosition();
        if (position > 0)
        {
          this.seekBar.setProgress(position);
          setTimeCurrent(TimeFormatter.formatMillis(position));
        }
        else
        {
          this.seekBar.setProgress(0);
          setTimeCurrent("0:00");
        }
        int duration = this.audioService.getDuration();
        if (duration > 0)
          setTimeTotal(TimeFormatter.formatMillis(duration));
        else
          setTimeTotal("0:00");
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
      }
      else
      {
        AudioItem item;
        if (this.playlist != null)
          item = this.playlist.getItem(this.trackIndex);
        else
          item = null;
        if ((this.audioCacheService != null) && (item != null))
        {
          int position = this.audioCacheService.getInt(item.uri);
          if (position > 0)
          {
            this.seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.formatMillis(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
        }
        else
        {
          // With no stored data available, the bar is zeroed but the time text keeps what it had.
          this.seekBar.setProgress(0);
        }
      }
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          // A user drag seeks the service only if it is on this track, but it always updates the
          // time and the stored position, so dragging on an idle episode sets where playback will
          // start.
          if ((fromUser) && (Podcast28568_Episode.this.audioService != null))
          {
            if ((Podcast28568_Episode.this.playlist != null) && (Podcast28568_Episode.this.playlist.isSameAs(Podcast28568_Episode.this.audioService.getPlaylist())) && (Podcast28568_Episode.this.audioService.currentTrackIndex == Podcast28568_Episode.this.trackIndex))
              Podcast28568_Episode.this.audioService.seekTo(progress);
            Podcast28568_Episode.this.setTimeCurrent(TimeFormatter.formatMillis(progress));
            if (Podcast28568_Episode.this.audioCacheService != null)
              Podcast28568_Episode.this.audioCacheService.putInt(Podcast28568_Episode.this.getCurrentUri(), progress);
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar)
        {
        }
      });
      // The pause button shows only when the service is playing this track, not another one.
      updatePlayPauseButtons((this.audioService.isPlaying()) && (serviceOnThisTrack));
    }
  }

  private SeekBar getSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    return this.seekBar;
  }

  /**
   * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
   */
  private int getSeekPosition()
  {
    int position = 0;
    if (getSeekBar() != null)
      position = this.seekBar.getProgress();
    return position;
  }

  /**
   * Fills the screen for item index. An index with no item changes nothing, trackIndex
   * included.
   */
  private void showTrack(int index)
  {
    if (this.playlist != null)
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        this.trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateLabel;
        // A parsable date becomes a relative label against now with minute resolution (60000 ms);
        // an unparsable one is shown raw, and a missing one hides the date view.
        if ((item.date != null) && (item.date.length() > 0))
        {
          Date date = DateParser.parse(item.date);
          Date now = new Date();
          if (date != null)
            dateLabel = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
          else
            dateLabel = item.date;
        }
        else
        {
          dateLabel = "";
        }
        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText(title);
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if ((this.trackIndex != -1) && (this.playlist != null))
        {
          // The label is 1-based: index 2 of a 10-item playlist passes 3 and 10 to the x_of_y
          // format.
          String trackLabel = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
          if (trackText != null)
          {
            trackText.setText(trackLabel);
            trackText.setVisibility(View.VISIBLE);
          }
        }
        else if (trackText != null)
        {
          trackText.setVisibility(View.GONE);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if ((dateLabel != null) && (dateLabel.length() > 0))
        {
          if (dateText != null)
          {
            dateText.setText(dateLabel);
            dateText.setVisibility(View.VISIBLE);
          }
        }
        else if (dateText != null)
        {
          dateText.setVisibility(View.GONE);
        }
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null)
        {
          if (description != null)
            descriptionText.setText(description);
          else
            descriptionText.setText(getString(R.string.no_description));
        }
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        // A null artist is treated as empty, which hides the heading, the separator line and the
        // text.
        String artist = item.artist != null ? item.artist : "";
        if (artist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        // Stored status and resume position are shown first; the live-service block below may
        // replace them.
        updateStatusFor(item.uri);
        updateProgressFor(item.uri);
        // The item's duration is in seconds and the seek bar works in milliseconds: 1800 s gives a
        // max of 1800000.
        if (item.duration > 0)
        {
          setTimeTotal(TimeFormatter.formatSeconds(item.duration));
          if (getSeekBar() != null)
            this.seekBar.setMax(item.duration * 1000);
        }
        updateGotoItem();
        updateMenuItems();
        // Same state-to-screen mapping as applyPlaybackState, read from the service's current
        // state instead of a broadcast.
        if (this.audioService != null)
        {
          updatePlayPauseButtons(this.audioService.isPlaying());
          AudioService.PlaybackState playbackState = this.audioService.getPlaybackState();
          if (playbackState == AudioService.PlaybackState.Playing)
          {
            bindSeekBar();
            startBlinking();
            setStatusText(resolveState(getCurrentUri(), CacheItem.CacheState.PLAYING));
          }
          else if (playbackState == AudioService.PlaybackState.Paused)
          {
            stopBlinking();
            setStatusText(CacheItem.CacheState.PAUSED);
          }
          else if (playbackState == AudioService.PlaybackState.Stopped)
          {
            resetSeekBar();
            startBlinking();
            setStatusText(resolveState(getCurrentUri(), CacheItem.CacheState.STOPPED));
          }
          else if (playbackState == AudioService.PlaybackState.Preparing)
          {
            startBlinking();
            if (this.playlist != null)
            {
              AudioItem trackItem = this.playlist.getItem(this.trackIndex);
              if ((trackItem != null) && (trackItem.isRemote()) && ((this.audioCacheService == null) || (!this.audioCacheService.isCached(trackItem.uri))))
                setStatusMessage(getString(R.string.buffering));
            }
          }
        }
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AnalyticsIds.getName(this, this.analyticsId)).append(")");
      }
    }
  }

  private void updateStatusFor(String uri)
  {
    if (this.audioCacheService != null)
    {
      CacheItem.CacheState cacheState = this.audioCacheService.getType(uri);
      setStatusText(cacheState);
    }
  }

  /**
   * Returns "" when there is no playlist or no item at trackIndex, so URI checks against it fail
   * for empty extras.
   */
  private String getCurrentUri()
  {
    String uri = "";
    if (this.playlist != null)
    {
      AudioItem item = this.playlist.getItem(this.trackIndex);
      if (item != null)
        uri = item.uri;
    }
    return uri;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Class names of the possible parent screens come from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast28568_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    // finish() runs first, so the screen closes even if the superclass handles back in its own
    // way.
    finish();
    super.onBackPressed();
  }

  /**
   * Ids 11 to 19 are the ones onCreateContextMenu adds. Download, delete and the download
   * fallbacks run even without a bound cache service by sending an intent to AudioCacheService
   * instead.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    boolean handled = true;
    switch (menuItem.getItemId())
    {
      case 11:
        if (this.audioCacheService != null)
        {
          // The bound call passes true as the third argument where the intent path sets AUTOPLAY
          // true; item 12 passes false in both paths.
          this.audioCacheService.startDownload(getCurrentUri(), false, true);
        }
        else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
          downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
          startService(downloadIntent);
        }
        getActivityTitleForAnalytics();
        break;
      case 12:
        if (this.audioCacheService != null)
        {
          this.audioCacheService.startDownload(getCurrentUri(), false, false);
        }
        else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
          downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        break;
      case 13:
        if (this.audioCacheService != null)
          this.audioCacheService.cancelDownload(getCurrentUri());
        break;
      case 14:
        // Streams regardless of the preferred play mode; item 15 uses the preference.
        playTrack(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack(this.playerType);
        getActivityTitleForAnalytics();
        break;
      case 16:
        if (isCurrentTrackActive())
          pausePlayback();
        break;
      case 17:
        if (isPlaylistActive())
          startService(new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        break;
      case 18:
        if (isPlaylistActive())
        {
          // Rewind resets the playlist's current item, which may differ from the shown track; the
          // seek bar is zeroed only when the shown track is the one playing.
          this.audioService.seekTo(0);
          if ((this.audioCacheService != null) && (this.playlist != null))
          {
            AudioItem currentItem = this.playlist.getCurrentItem();
            if (currentItem != null)
              this.audioCacheService.putInt(currentItem.uri, 0);
          }
          if ((getSeekBar() != null) && (isCurrentTrackActive()))
          {
            this.seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
        }
        break;
      case 19:
        if (this.audioCacheService != null)
        {
          this.audioCacheService.deleteCachedFile(getCurrentUri());
        }
        else
        {
          Intent deleteIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
          startService(deleteIntent);
        }
        break;
      default:
        handled = super.onContextItemSelected(menuItem);
        break;
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast28568_activity_title);
    // The same click listeners are swapped later by updatePlayPauseButtons; context menus are
    // registered on both buttons and their container.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this.playClickListener);
      registerForContextMenu(this.playButton);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this.pauseClickListener);
      registerForContextMenu(this.pauseButton);
    }
    if (this.buttonsView == null)
      this.buttonsView = findViewById(R.id.buttons);
    if (this.buttonsView != null)
      registerForContextMenu(this.buttonsView);
    if (this.analyticsId == -1)
      this.analyticsId = AnalyticsIds.getId(this, "com.mivorio.dev245803.app709825.Podcast28568");

    if (savedInstanceState != null)
    {
      // The restored index is shown again in onStart once the playlist has been fetched.
      this.trackIndex = savedInstanceState.getInt("Track");
      if ((this.playlist != null) && (this.trackIndex != -1))
        showTrack(this.trackIndex);
    }
    if ((this.playlist != null) && (this.trackIndex == -1))
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        // A TRACK_INDEX of -1 or none leaves the screen empty, since showTrack changes nothing for
        // an index with no item.
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = Podcast28568_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }
    AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    setVolumeControlStream(3);
    // -1 makes applyTint take the tint from the theme until the toolbar swatch supplies one.
    applyTint(-1);
  }


  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null)
      return;
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    // Without a cache service or a playlist, the menu keeps only its header. Remote uncached items
    // get download, cancel and stream choices; local or cached items get play. Pause and stop
    // appear only for the track the service is on.
    if ((this.audioCacheService != null) && (this.playlist != null))
    {
      AudioItem item = this.playlist.getItem(this.trackIndex);
      if ((item != null) && (item.isRemote()) && (!this.audioCacheService.isCached(getCurrentUri())))
      {
        if ((downloadEnabled) && (canDownload(getCurrentUri())))
        {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentUri()))
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        String uri = getCurrentUri();
        boolean canStream = false;
        if (this.audioCacheService != null)
        {
          CacheItem.CacheState cacheState = this.audioCacheService.getType(uri);
          // Streaming is offered only when the item is not already streaming, downloading,
          // downloaded, playing or paused.
          if ((cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING)
              && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING)
              && (cacheState != CacheItem.CacheState.PAUSED))
            canStream = true;
        }
        if (canStream)
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        if ((isCurrentTrackActive()) && (this.audioService.isPlaying()))
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        if ((isCurrentTrackActive()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
      else if (this.audioService != null)
      {
        if ((!isCurrentTrackActive()) || (!this.audioService.isPlaying()))
          addMenuItem(menu, 15, R.string.audio_context_menu_play);
        if ((isCurrentTrackActive()) && (this.audioService.isPlaying()))
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        if ((isCurrentTrackActive()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      }
      else if ((!isCurrentTrackActive()) || (!this.audioService.isPlaying()))
      {
        addMenuItem(menu, 15, R.string.audio_context_menu_play);
      }
      // Rewind is offered only once the seek bar has moved past 0.
      if ((this.seekBar != null) && (this.seekBar.getProgress() > 0))
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      if (this.audioCacheService.isCached(getCurrentUri()))
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // The items are kept so updateMenuItems and updateGotoItem can toggle them without rebuilding
    // the menu.
    this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);
    if (this.showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      // Without showShareAction, the share item is removed from the inflated menu.
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }



  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      setIntent(intent);
      // Takes the manager's current playlist when there is one; an index of -1 keeps the track
      // already shown.
      Playlist currentPlaylist = Podcast28568_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null)
        this.playlist = currentPlaylist;
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1)
        showTrack(index);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        handled = true;
        break;
      // Shares "title (artist, album, date) uri" and leaves out empty parts. For example, T
      // with artist A and no album gives "T (A, <date>) <uri>". Without a playlist, the
      // activity title is shared. With a playlist but no item at trackIndex, the text is empty.
      case R.id.share:
      {
        String shareText = "";
        String screenTitle = getTitle().toString();
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(this.trackIndex);
          if (item != null)
          {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String date = item.date;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            // A date counts only if it parses, so an unparsable date string is left out of the
            // shared text.
            boolean hasDate = (date != null) && (date.length() > 0) && (DateParser.parse(date) != null);
            if ((hasArtist) || (hasAlbum) || (hasDate))
            {
              String titleWithDetails = title + " (";
              if (hasArtist)
              {
                titleWithDetails = titleWithDetails + artist;
                if (hasAlbum)
                  titleWithDetails = titleWithDetails + ", " + album;
                if (hasDate)
                {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null)
                    titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                }
              }
              else if (hasAlbum)
              {
                titleWithDetails = titleWithDetails + album;
                if (hasDate)
                {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null)
                    titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                }
              }
              else if (hasDate)
              {
                Date parsedDate = DateParser.parse(date);
                if (parsedDate != null)
                  titleWithDetails = titleWithDetails + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
              }
              title = titleWithDetails + ")";
            }
            String prefix = title + " ";
            shareText = prefix + item.uri;
          }
        }
        else
        {
          shareText = screenTitle;
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        // The assembled text is wrapped in the listening_to format before it is sent to a chooser
        // of plain-text receivers.
        shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareText));
        startActivity(shareIntent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (isPlaylistActive())
          startService(new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        handled = true;
        break;
      case R.id.download:
        if (this.audioCacheService != null)
        {
          this.audioCacheService.startDownload(getCurrentUri(), false, false);
        }
        else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
          downloadIntent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        handled = true;
        break;
      case R.id.cancel_download:
        if (this.audioCacheService != null)
          this.audioCacheService.cancelDownload(getCurrentUri());
        handled = true;
        break;
      // Jumps to the track the playlist reports as current; -1 means none and shows a toast.
      case R.id.goto_current_track:
        if (this.playlist != null)
        {
          int currentIndex = this.playlist.getCurrentIndex();
          if (currentIndex != -1)
            showTrack(currentIndex);
          else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      case R.id.rewind:
        if (isPlaylistActive())
        {
          this.audioService.seekTo(0);
          if ((this.audioCacheService != null) && (this.playlist != null))
          {
            AudioItem currentItem = this.playlist.getCurrentItem();
            if (currentItem != null)
              this.audioCacheService.putInt(currentItem.uri, 0);
          }
          if ((getSeekBar() != null) && (isCurrentTrackActive()))
          {
            this.seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
        }
        handled = true;
        break;
      case R.id.delete:
        if (this.audioCacheService != null)
        {
          this.audioCacheService.deleteCachedFile(getCurrentUri());
        }
        else
        {
          Intent deleteIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
          startService(deleteIntent);
        }
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(menuItem);
        break;
    }
    return handled;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Visible when the service holds this playlist and its current index is set and differs from
    // the shown track.
    if (this.gotoCurrentTrackItem != null)
    {
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        this.gotoCurrentTrackItem.setVisible((samePlaylist) && (currentIndex != -1) && (currentIndex != this.trackIndex));
      }
      else
      {
        this.gotoCurrentTrackItem.setVisible(false);
      }
    }
    // Recomputed on each menu preparation; cancel is shown for queued as well as downloading
    // items.
    if ((downloadEnabled) && (this.audioCacheService != null) && (this.playlist != null))
    {
      String uri = getCurrentUri();
      AudioItem item = this.playlist.getItem(this.trackIndex);
      boolean remoteUncached = (item != null) && (item.isRemote()) && (!this.audioCacheService.isCached(uri));
      if (this.downloadItem != null)
        this.downloadItem.setVisible((remoteUncached) && (canDownload(uri)));
      if (this.cancelDownloadItem != null)
        this.cancelDownloadItem.setVisible((remoteUncached) && (isQueuedOrDownloading(uri)));
      if (this.deleteItem != null)
        this.deleteItem.setVisible((item != null) && (item.isRemote()) && (this.audioCacheService.isCached(getCurrentUri())));
    }
    else
    {
      if (this.downloadItem != null)
        this.downloadItem.setVisible(false);
      if (this.cancelDownloadItem != null)
        this.cancelDownloadItem.setVisible(false);
      if (this.deleteItem != null)
        this.deleteItem.setVisible(false);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Read back in onCreate so a recreated screen returns to the same track.
    outState.putInt("Track", this.trackIndex);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // A playlist set by onNewIntent or an earlier start is kept; otherwise the manager's current
    // one is used.
    if (this.playlist == null)
    {
      this.playlist = Podcast28568_PlaylistManager.getCurrentPlaylist();
      this.playlist = Podcast28568_PlaylistManager.getCurrentPlaylist();
    }
    if (this.playlist != null)
    {
      // A known trackIndex is redrawn; otherwise the starting intent's TRACK_INDEX is used, and -1
      // shows nothing.
      if (this.trackIndex != -1)
      {
        showTrack(this.trackIndex);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1)
            showTrack(index);
        }
      }
    }
    // Read on every start so a preference change made in PodcastPreferences takes effect on
    // return.
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    // Bound only when neither bound nor already requested, so repeated starts do not stack
    // bindings.
    if ((!this.audioServiceBound) && (!this.audioBindRequested))
    {
      this.audioBindRequested = true;
      Intent bindIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, getApplicationContext(), AudioService.class);
      bindIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
      bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if ((!this.cacheServiceBound) && (!this.cacheBindRequested))
    {
      this.cacheBindRequested = true;
      bindService(new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when none exists; onStop unregisters it and
    // sets it back to null.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
      audioServiceFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, audioServiceFilter);
    }
    if (this.fileDownloaderReceiver == null)
    {
      IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");
      fileDownloaderFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS");
      fileDownloaderFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
      fileDownloaderFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
      fileDownloaderFilter.addCategory("android.intent.category.DEFAULT");
      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      if (this.fileDownloaderReceiver != null)
        registerReceiver(this.fileDownloaderReceiver, fileDownloaderFilter);
    }
    if (this.audioCacheServiceReceiver == null)
    {
      IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
      audioCacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
      audioCacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
      audioCacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
      audioCacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
      audioCacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
      audioCacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
      audioCacheFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
      audioCacheFilter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheServiceReceiver != null)
        registerReceiver(this.audioCacheServiceReceiver, audioCacheFilter);
    }
    // The seek bar is looked up again here; the rest of bindSeekBar needs audioService, which the
    // connection callback supplies.
    bindSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    if (this.audioCacheService != null)
    {
      // Saves this podcast's cache file so positions and states survive; without a bound service,
      // a SAVE_CACHE intent asks the service to do it.
      this.audioCacheService.saveCache("Podcast28568_cache.dat");
    }
    else
    {
      Intent saveIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      saveIntent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", "Podcast28568_cache.dat");
      startService(saveIntent);
    }
    // Unbinds when bound or still pending, then clears the flags so the next onStart binds again.
    if ((this.audioServiceBound) || (this.audioBindRequested))
    {
      unbindService(this.audioConnection);
      this.audioServiceBound = false;
      this.audioBindRequested = false;
      this.audioService = null;
    }
    if ((this.cacheServiceBound) || (this.cacheBindRequested))
    {
      unbindService(this.audioCacheConnection);
      this.cacheServiceBound = false;
      this.cacheBindRequested = false;
      this.audioCacheService = null;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.fileDownloaderReceiver != null)
    {
      unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }
    if (this.audioCacheServiceReceiver != null)
    {
      unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    // Cleared so these views are looked up again after the screen restarts.
    this.statusText = null;
    this.seekBar = null;
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int tintColor)
  {
    // -1 means the swatch has no background color, so the backgrounds stay as they are and only
    // the tint is applied.
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(this.toolbarColor);
      LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
      if (episodeHeader != null)
        episodeHeader.setBackgroundColor(this.toolbarColor);
    }
    applyTint(tintColor);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  private void applyTint(int tint) {
    ImageView playIcon;
    TextView timeCurrentView;
    TextView statusTextView;
    TextView timeTotalView;
    TextView trackTextView;
    TextView dateTextView;

    // -1 asks for the theme's toolbar color. If the theme has no toolbar_theme attribute (0), the
    // previous tintColor stays.
    if (tint == -1)
    {
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        this.tintColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, toolbarTheme));
      }
    } else {
      this.tintColor = tint;
    }


      playIcon = (ImageView)findViewById(R.id.play);
      if (playIcon != null)
        playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
      if (pauseIcon != null)
        pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      timeCurrentView = (TextView)findViewById(R.id.time_current);
      if (timeCurrentView != null)
        timeCurrentView.setTextColor(this.tintColor);
      statusTextView = (TextView)findViewById(R.id.status_text);
      if (statusTextView != null)
        statusTextView.setTextColor(this.tintColor);
      timeTotalView = (TextView)findViewById(R.id.time_total);
      if (timeTotalView != null)
        timeTotalView.setTextColor(this.tintColor);
      trackTextView = (TextView)findViewById(R.id.track_text);
      if (trackTextView != null)
        trackTextView.setTextColor(this.tintColor);
      dateTextView = (TextView)findViewById(R.id.date_text);
      if (dateTextView != null)
        dateTextView.setTextColor(this.tintColor);
  }
}
