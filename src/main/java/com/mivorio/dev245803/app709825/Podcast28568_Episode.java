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
   * Gates the download entries in both menus. Nothing in this class assigns it.
   */
  private static boolean downloadEnabled = false;

  /**
   * Reacts to cache broadcasts. Each branch acts only when the broadcast's URI equals the shown
   * track's URI. A missing or empty URI never matches, so the "" that getCurrentUri returns when
   * no track is shown cannot match either.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(str1))
      {
        String str6 = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
        if ((str6 != null) && (str6.equals("Podcast28568_cache.dat")))
          Podcast28568_Episode.this.updateMenuItems();
      }
      else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING".equals(str1))
      {
        String str5 = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((str5 != null) && (str5.length() > 0) && (str5.equals(Podcast28568_Episode.this.getCurrentUri())))
          Podcast28568_Episode.this.updateMenuItems();
      }
      else if (("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(str1)) || ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(str1)))
      {
        String str4 = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((str4 != null) && (str4.length() > 0) && (str4.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          resetDownloadProgressView(Podcast28568_Episode.this);
          Podcast28568_Episode.this.updateMenuItems();
          // With AUTOPLAY set, the finished download is played at once. PLAYING is shown and
          // stored before the play request goes out. Without AUTOPLAY the item is marked
          // DOWNLOADED.
          if (paramIntent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false))
          {
            Intent localIntent = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, Podcast28568_Episode.this.getApplicationContext(), AudioService.class);
            Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.PLAYING);
            saveCacheState(Podcast28568_Episode.this, str4, CacheItem.CacheState.PLAYING);
            localIntent.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", Podcast28568_Episode.this.trackIndex);
            localIntent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
            Podcast28568_Episode.this.startAndBind(localIntent);
          }
          else
          {
            Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.DOWNLOADED);
            saveCacheState(Podcast28568_Episode.this, str4, CacheItem.CacheState.DOWNLOADED);
          }
        }
      }
      else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(str1))
      {
        String str3 = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((str3 != null) && (str3.length() > 0) && (str3.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          Podcast28568_Episode.this.setStatusMessage(paramContext.getString(R.string.status_deleted));
          // The "deleted" message stays for 4.5 s. The status then falls back to the service's
          // state: Playing first, then Paused, then the cache type of the current URI. If neither
          // service is bound by then, only the menu items are refreshed.
          if (Podcast28568_Episode.this.handler != null)
            Podcast28568_Episode.this.handler.postDelayed(new Runnable()
            {
              @Override
              public final void run()
              {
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
          Toast.makeText(Podcast28568_Episode.this, paramContext.getString(R.string.downloaded_file_deleted), 1).show();
        }
      }
      else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(str1))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((str2 != null) && (str2.length() > 0) && (str2.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
          Podcast28568_Episode.this.updateMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(str1))
      {
        String str1bis = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
        if ((str1bis != null) && (str1bis.length() > 0) && (str1bis.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          String str1ter = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
          // A non-empty error text from the sender is shown; otherwise the generic ERROR label
          // appears.
          if ((str1ter != null) && (str1ter.length() > 0))
            Podcast28568_Episode.this.setStatusMessage(paramContext.getString(R.string.error_message, str1ter));
          else
            Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
          Podcast28568_Episode.this.updateMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(str1))
      {
        String str1b = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
        if ((str1b != null) && (str1b.length() > 0) && (str1b.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          String str = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATUS");
          if (str != null)
          {
            // STATUS must be the name of a CacheItem.CacheState constant, since valueOf accepts
            // nothing else. A null STATUS is ignored.
            CacheItem.CacheState localCacheState = CacheItem.CacheState.valueOf(str);
            Podcast28568_Episode.this.setStatusText(localCacheState);
            Podcast28568_Episode.this.updateMenuItems();
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(str1))
      {
        String str1b = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
        int i = paramIntent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
        AudioItem localAudioItem = (AudioItem)paramIntent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");
        // Only broadcasts for player type 2 about the track shown here change the state display.
        // Any other state change resets the bar, shows Play and starts the time blinking. STATE
        // must be the name of a PlaybackState constant, since valueOf accepts nothing else.
        if ((i == 2) && (Podcast28568_Episode.this.playlist != null) && (localAudioItem != null) && (Podcast28568_Episode.this.playlist.getCurrentIndex() == Podcast28568_Episode.this.trackIndex) && (localAudioItem.matches(Podcast28568_Episode.this.playlist.getCurrentItem())))
        {
          applyPlaybackState(Podcast28568_Episode.this, AudioService.PlaybackState.valueOf(str1b));
          if (AudioService.PlaybackState.valueOf(str1b) == AudioService.PlaybackState.Playing)
            Podcast28568_Episode.this.updateGotoItem();
        }
        else
        {
          Podcast28568_Episode.this.resetSeekBar();
          Podcast28568_Episode.this.updatePlayPauseButtons(false);
          Podcast28568_Episode.this.startBlinking();
        }
      }
      else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(str1))
      {
        String str1c = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
        // Positions for the shown file move the bar and are also written to the cache, so
        // reopening the episode resumes there.
        if (Podcast28568_Episode.this.isCurrentFile(str1c))
        {
          int j = paramIntent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
          if (Podcast28568_Episode.this.getSeekBar() != null)
          {
            Podcast28568_Episode.this.seekBar.setProgress(j);
            Podcast28568_Episode.this.setTimeCurrent(TimeFormatter.formatMillis(j));
          }
          if (Podcast28568_Episode.this.audioCacheService != null)
            Podcast28568_Episode.this.audioCacheService.putInt(str1c, j);
        }
      }
      else if (!"com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
      {
        if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(str1))
        {
          int k = paramIntent.getIntExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", -1);
          // The screen is redrawn only when the new index differs from the one shown.
          if (k != Podcast28568_Episode.this.trackIndex)
            Podcast28568_Episode.this.showTrack(k);
        }
        else if (("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(str1)) && (Podcast28568_Episode.this.audioService != null))
        {
          Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS".equals(str1))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((str2 != null) && (str2.length() > 0) && (str2.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          long currentBytes = paramIntent.getLongExtra("com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES", 0L);
          long totalBytes = paramIntent.getLongExtra("com.mivorio.dev245803.app709825.extra.TOTAL_BYTES", 0L);
          // When the total is known (above 0), an "x of y" message and the progress bar are both
          // updated. Otherwise only the byte count so far is shown and the bar stays as it was.
          // For example, 250 of 1000 bytes puts the bar at a quarter.
          if (totalBytes > 0L)
          {
            Podcast28568_Episode.this.setStatusMessage(TimeFormatter.formatByteProgress(paramContext, currentBytes, totalBytes, paramContext.getString(R.string.downloading_x_of_y_bytesize)));
            updateDownloadProgress(Podcast28568_Episode.this, TimeFormatter.toProgressValue(currentBytes), TimeFormatter.toProgressValue(totalBytes));
          }
          else
          {
            Podcast28568_Episode.this.setStatusMessage(TimeFormatter.formatByteSize(paramContext, currentBytes, paramContext.getString(R.string.downloading_x_bytesize)));
          }
          Podcast28568_Episode.this.updateMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED".equals(str1))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((str2 != null) && (str2.length() > 0) && (str2.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.CANCELLED);
          resetDownloadProgressView(Podcast28568_Episode.this);
          Podcast28568_Episode.this.updateMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR".equals(str1))
      {
        String str3 = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
        if ((str3 != null) && (str3.length() > 0) && (str3.equals(Podcast28568_Episode.this.getCurrentUri())))
        {
          String str4 = paramIntent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
          if ((str4 != null) && (str4.length() > 0))
            Podcast28568_Episode.this.setStatusMessage(paramContext.getString(R.string.error_message, str4));
          else
            Podcast28568_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
          resetDownloadProgressView(Podcast28568_Episode.this);
          Podcast28568_Episode.this.updateMenuItems();
        }
      }
    }
  }

  /**
   * Plays with the default play mode, which onStart reads from preferences.
   */
  private final class PlayClickListener
      implements View.OnClickListener
  {
    @Override
    public final void onClick(View paramView)
    {
      playTrack(playerType);
      getActivityTitleForAnalytics();
    }
  }

  private final class PauseClickListener
      implements View.OnClickListener
  {
    @Override
    public final void onClick(View paramView)
    {
      pausePlayback();
    }
  }

  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private AudioCacheService audioCacheService;
  /**
   * Binding to the cache service selects this podcast's cache file, then refreshes status, stored
   * progress and menu items for the shown track. cacheServiceBound is set even when the binder
   * yields no service.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
      ServiceBinder localServiceBinder = (ServiceBinder)paramIBinder;
      Podcast28568_Episode.this.audioCacheService = ((AudioCacheService)localServiceBinder.serviceRef.get());
      Podcast28568_Episode.this.cacheServiceBound = true;
      if(Podcast28568_Episode.this.audioCacheService != null)
      {
        // Every getType, getInt and isCached lookup below reads from the cache selected here, so
        // this call must come first.
        Podcast28568_Episode.this.audioCacheService.selectCache("Podcast28568_cache.dat");
        if(Podcast28568_Episode.this.playlist != null)
        {
          AudioItem localAudioItem = Podcast28568_Episode.this.playlist.getItem(Podcast28568_Episode.this.trackIndex);
          if(localAudioItem != null)
          {
            Podcast28568_Episode.this.updateStatusFor(localAudioItem.uri);
            if(Podcast28568_Episode.this.audioService != null)
            {
              Playlist localPlaylist = Podcast28568_Episode.this.audioService.getPlaylist();
              // When the audio service is already on this playlist and track, the live position
              // drives the seek bar. The stored position is applied only otherwise, so it cannot
              // overwrite the live one.
              boolean bool = (Podcast28568_Episode.this.playlist.isSameAs(localPlaylist)) && (Podcast28568_Episode.this.audioService.currentTrackIndex == Podcast28568_Episode.this.trackIndex);
              if(!bool)
                Podcast28568_Episode.this.updateProgressFor(localAudioItem.uri);
            }
            else
            {
              Podcast28568_Episode.this.updateProgressFor(localAudioItem.uri);
            }
          }
          Podcast28568_Episode.this.updateMenuItems();
        }
      }
    }
    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName) {
      Podcast28568_Episode.this.cacheServiceBound = false;
      Podcast28568_Episode.this.audioCacheService = null;
    }
  };
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Reconciles this screen's playlist with the one the audio service holds. The service's playlist
   * is replaced only when it is empty or is not Preparing, Playing or Paused. An episode opened
   * from another playlist therefore never takes over what is already playing.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
      ServiceBinder localServiceBinder = (ServiceBinder)paramIBinder;
      Podcast28568_Episode.this.audioService = ((AudioService)localServiceBinder.serviceRef.get());
      if(Podcast28568_Episode.this.audioService != null)
      {
        Podcast28568_Episode.this.audioServiceBound = true;
        Podcast28568_Episode.this.bindSeekBar();
        if(Podcast28568_Episode.this.playlist != null)
        {
          Playlist localPlaylist2 = Podcast28568_Episode.this.audioService.getPlaylist();

          if((localPlaylist2 != null) && (localPlaylist2.size() != 0))
          {
            if(Podcast28568_Episode.this.playlist.isSameAs(localPlaylist2))
            {
              // Adopting the service's own instance makes its current index and state visible
              // through this.playlist.
              Podcast28568_Episode.this.playlist = localPlaylist2;
            }
            else if((localPlaylist2.playbackState != AudioService.PlaybackState.Preparing) && (localPlaylist2.playbackState != AudioService.PlaybackState.Playing)
                && (localPlaylist2.playbackState != AudioService.PlaybackState.Paused))
            {
              // the service is idle, so it can take over this episode's playlist
              Podcast28568_Episode.this.audioService.setPlaylist(Podcast28568_Episode.this.playlist);
              Podcast28568_Episode.this.audioService.playerType = 2;
            }
          }
          else
          {
            Podcast28568_Episode.this.audioService.setPlaylist(Podcast28568_Episode.this.playlist);
            Podcast28568_Episode.this.audioService.playerType = 2;
          }
          Podcast28568_Episode.this.supportInvalidateOptionsMenu();
          if((Podcast28568_Episode.this.audioService != null)
              && (Podcast28568_Episode.this.playlist.getCurrentIndex() == Podcast28568_Episode.this.trackIndex)
              && (Podcast28568_Episode.this.audioService.playbackState == AudioService.PlaybackState.Paused))
          {
            AudioItem localAudioItem = Podcast28568_Episode.this.playlist.getCurrentItem();
            if((localAudioItem != null) && (localAudioItem.matches(Podcast28568_Episode.this.audioService.getCurrentItem())))
              Podcast28568_Episode.this.stopBlinking();
          }
        } else {
          // With no playlist of our own yet, the service's playlist is taken only if the service
          // runs player type 2 and the playlist was built for this class, matched by full class
          // name or by a part of it. Its current track is then shown.
          Playlist localPlaylist1 = Podcast28568_Episode.this.audioService.getPlaylist();
          if((localPlaylist1 != null) && (localPlaylist1.size() > 0) && (Podcast28568_Episode.this.audioService.getPlayerType() == 2))
          {
            String str1 = Podcast28568_Episode.this.getClass().getName();
            if((str1.equals(localPlaylist1.className)) || (str1.contains(localPlaylist1.className)))
            {
              Podcast28568_Episode.this.playlist = localPlaylist1;
              Podcast28568_Episode.this.showTrack(Podcast28568_Episode.this.playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Podcast28568_Episode.this.audioServiceBound = false;
      Podcast28568_Episode.this.audioService = null;
    }
  };
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each tick flips the elapsed-time view between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
   * the view's layout space, so nothing around it moves.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Podcast28568_Episode.this.timeCurrent != null) {
        if (Podcast28568_Episode.this.blinkVisible) {
          Podcast28568_Episode.this.timeCurrent.setVisibility(0);
        } else {
          Podcast28568_Episode.this.timeCurrent.setVisibility(4);
        }
        Podcast28568_Episode.this.blinkVisible = !Podcast28568_Episode.this.blinkVisible;
      }
    }
  });
  private boolean blinkVisible;
  private boolean cacheBindRequested;
  private boolean cacheServiceBound;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private MenuItem downloadItem;
  private ProgressBar downloadProgress;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private MenuItem gotoCurrentTrackItem;
  private final Handler handler = new Handler();
  private boolean audioBindRequested;
  private boolean audioServiceBound;
  private View buttonsView;
  int analyticsId = -1;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  /**
   * Refreshes the seek bar from the service once a second. It reschedules itself only while
   * playing, so a paused track gets one refresh and the loop then ends; bindSeekBar starts it
   * again. Positions of 0 or less show as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if(Podcast28568_Episode.this.seekBar != null && Podcast28568_Episode.this.audioService != null && (Podcast28568_Episode.this.audioService.isPlaying() || Podcast28568_Episode.this.audioService.isPaused())) {
          // The bar moves only when the service is on this playlist and this track. The loop keeps
          // running while anything is playing, even if the bar is not touched.
          if((Podcast28568_Episode.this.playlist != null) && (Podcast28568_Episode.this.playlist.isSameAs(Podcast28568_Episode.this.audioService.getPlaylist()))
              && (Podcast28568_Episode.this.audioService.currentTrackIndex == Podcast28568_Episode.this.trackIndex))
          {
            int i = Podcast28568_Episode.this.audioService.getPosition();

            if(i > 0)
            {
              Podcast28568_Episode.this.seekBar.setProgress(i);
              Podcast28568_Episode.this.setTimeCurrent(TimeFormatter.formatMillis(i));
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
  private int tintColor = 0xDFFFFFFF;
  private int trackIndex = -1;

  /**
   * False while the cache service is unbound. Otherwise it is true for every state except QUEUED,
   * DOWNLOADING, DOWNLOADED and PLAYING, so a running or finished download is not started again.
   */
  private boolean canDownload(String paramString)
  {
    boolean bool = false;
    if (this.audioCacheService != null)
    {
      CacheItem.CacheState localCacheState = this.audioCacheService.getType(paramString);
      if ((localCacheState != CacheItem.CacheState.QUEUED) && (localCacheState != CacheItem.CacheState.DOWNLOADING) && (localCacheState != CacheItem.CacheState.DOWNLOADED) && (localCacheState != CacheItem.CacheState.PLAYING))
        bool = true;
    }
    return bool;
  }

  /**
   * Null or empty never matches, even though getCurrentUri returns "" when no track is shown.
   */
  private boolean isCurrentFile(String paramString)
  {
    return (paramString != null) && (paramString.length() > 0) && (paramString.equals(getCurrentUri()));
  }

  /**
   * True only when the service is bound, holds this playlist and has this track as current.
   */
  private boolean isCurrentTrackActive()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.audioService.currentTrackIndex == this.trackIndex);
  }

  /**
   * Like isCurrentTrackActive, but any track of this playlist may be current.
   */
  private boolean isPlaylistActive()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  /**
   * False while the cache service is unbound.
   */
  private boolean isQueuedOrDownloading(String paramString)
  {
    boolean bool = false;
    if (this.audioCacheService != null)
    {
      CacheItem.CacheState localCacheState = this.audioCacheService.getType(paramString);
      if ((localCacheState == CacheItem.CacheState.QUEUED) || (localCacheState == CacheItem.CacheState.DOWNLOADING))
        bool = true;
    }
    return bool;
  }

  /**
   * Adds an entry only if its id is not in the menu yet, so a second add for the same id is
   * skipped.
   */
  private static void addMenuItem(ContextMenu paramContextMenu, int paramInt, int paramTitleRes)
  {
    if (paramContextMenu.findItem(paramInt) == null)
      paramContextMenu.add(0, paramInt, 0, paramTitleRes);
  }

  /**
   * Acts only when the service is on this track. PAUSED is written to the cache before the PAUSE
   * request is sent.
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
   * Plays the shown track by source. Local or offline files and cached remote files play directly.
   * Uncached remote files stream when the type is STREAM and are otherwise downloaded, if allowed.
   * Each path first stores the seek-bar position under the item's URI. Nothing happens without a
   * playlist that holds trackIndex.
   */
  private void playTrack(PlayerType paramPlayerType)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(this.trackIndex)))
    {
      if (this.audioService != null)
      {
        // The service is switched to this playlist before any PLAY intent is sent.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        this.audioService.setUseCache(true);
      }
      AudioItem localAudioItem = this.playlist.getItem(this.trackIndex);
      if (localAudioItem != null)
      {
        if ((localAudioItem.isLocal()) || (localAudioItem.isAsset()))
        {
          Intent localIntent6 = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          localIntent6.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", this.trackIndex);
          localIntent6.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
          int m = getSeekPosition();
          localIntent6.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", m);
          if (this.audioCacheService != null)
            this.audioCacheService.putInt(localAudioItem.uri, m);
          setStatusText(CacheItem.CacheState.PLAYING);
          startAndBind(localIntent6);
        }
        else if (localAudioItem.isRemote())
        {
          // Remote items need the cache service to choose between cached, streamed and downloaded
          // playback. Without it, only an error toast appears.
          if (this.audioCacheService != null)
          {
            if (this.audioCacheService.isCached(localAudioItem.uri))
            {
              Intent localIntent5 = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              localIntent5.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", this.trackIndex);
              localIntent5.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
              int k = getSeekPosition();
              localIntent5.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", k);
              this.audioCacheService.putInt(localAudioItem.uri, k);
              if ((this.audioService != null) && (isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isPlayingFromCache()))
                setStatusText(CacheItem.CacheState.STREAMING);
              else
                setStatusText(CacheItem.CacheState.PLAYING);
              startAndBind(localIntent5);
            }
            else if (paramPlayerType == PlayerType.STREAM)
            {
              Intent localIntent4 = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              localIntent4.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", this.trackIndex);
              localIntent4.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
              int j = getSeekPosition();
              localIntent4.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", j);
              this.audioCacheService.putInt(localAudioItem.uri, j);
              if ((this.audioService != null) && (isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isStreaming()))
                setStatusText(CacheItem.CacheState.PLAYING);
              else
                setStatusText(CacheItem.CacheState.STREAMING);
              startAndBind(localIntent4);
            }
            else if (canDownload(localAudioItem.uri))
            {
              String str = localAudioItem.uri;
              if ((str != null) && (str.length() > 0))
              {
                // Downloads need external storage. The position is stored before the download
                // starts. The third startDownload argument is true here, the same value the
                // download-and-play menu entry passes.
                if (NetworkPolicy.isExternalStorageAvailable())
                {
                  this.audioCacheService.putInt(localAudioItem.uri, getSeekPosition());
                  if (!this.audioCacheService.startDownload(str, false, true))
                    Toast.makeText(this, R.string.error_unable_to_start_download, 1).show();
                }
                else
                {
                  Toast.makeText(this, R.string.error_external_storage_not_available, 1).show();
                }
              }
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_access_cache, 1).show();
          }
        }
      }
    }
  }

  /**
   * Puts the bar and the elapsed time back to zero. The time text is reset even when no bar
   * exists.
   */
  private void resetSeekBar()
  {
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
  private static void updateDownloadProgress(Podcast28568_Episode paramPodcast28568_Episode, int paramProgress, int paramMax)
  {
    if (paramPodcast28568_Episode.downloadProgress == null)
      paramPodcast28568_Episode.downloadProgress = ((ProgressBar)paramPodcast28568_Episode.findViewById(R.id.download_progress));
    if (paramPodcast28568_Episode.downloadProgress != null)
    {
      paramPodcast28568_Episode.downloadProgress.setMax(paramMax);
      paramPodcast28568_Episode.downloadProgress.setProgress(paramProgress);
      paramPodcast28568_Episode.downloadProgress.setVisibility(paramProgress < paramMax ? 0 : 8);
    }
  }

  private static void resetDownloadProgressView(Podcast28568_Episode paramPodcast28568_Episode)
  {
    if (paramPodcast28568_Episode.downloadProgress == null)
      paramPodcast28568_Episode.downloadProgress = ((ProgressBar)paramPodcast28568_Episode.findViewById(R.id.download_progress));
    if (paramPodcast28568_Episode.downloadProgress != null)
      paramPodcast28568_Episode.downloadProgress.setVisibility(8);
  }

  /**
   * Maps a service state to buttons, blinking and status. Playing rebinds the seek bar, which
   * restarts the refresh loop. Stopped resets the bar. Preparing shows "buffering" only for a
   * remote item not in the cache. Other states only update the buttons.
   */
  private static void applyPlaybackState(Podcast28568_Episode paramPodcast28568_Episode, AudioService.PlaybackState paramPlaybackState)
  {
    paramPodcast28568_Episode.updatePlayPauseButtons(paramPlaybackState == AudioService.PlaybackState.Playing);
    if (paramPlaybackState == AudioService.PlaybackState.Playing)
    {
      paramPodcast28568_Episode.bindSeekBar();
      paramPodcast28568_Episode.startBlinking();
      paramPodcast28568_Episode.setStatusText(paramPodcast28568_Episode.resolveState(paramPodcast28568_Episode.getCurrentUri(), CacheItem.CacheState.PLAYING));
    }
    else if (paramPlaybackState == AudioService.PlaybackState.Paused)
    {
      paramPodcast28568_Episode.stopBlinking();
      paramPodcast28568_Episode.setStatusText(CacheItem.CacheState.PAUSED);
    }
    else if (paramPlaybackState == AudioService.PlaybackState.Stopped)
    {
      paramPodcast28568_Episode.resetSeekBar();
      paramPodcast28568_Episode.startBlinking();
      paramPodcast28568_Episode.setStatusText(paramPodcast28568_Episode.resolveState(paramPodcast28568_Episode.getCurrentUri(), CacheItem.CacheState.STOPPED));
    }
    else if (paramPlaybackState == AudioService.PlaybackState.Preparing)
    {
      paramPodcast28568_Episode.startBlinking();
      if (paramPodcast28568_Episode.playlist != null)
      {
        AudioItem localAudioItem = paramPodcast28568_Episode.playlist.getItem(paramPodcast28568_Episode.trackIndex);
        if ((localAudioItem != null) && (localAudioItem.isRemote()) && ((paramPodcast28568_Episode.audioCacheService == null) || (!paramPodcast28568_Episode.audioCacheService.isCached(localAudioItem.uri))))
          paramPodcast28568_Episode.setStatusMessage(paramPodcast28568_Episode.getString(R.string.buffering));
      }
    }
  }

  /**
   * When the audio service is on this track, the state is stored together with the live position.
   * Otherwise -1 stands for "no position" and only the state is stored. Nothing is stored
   * without a URI, the cache service and a playlist.
   */
  private static void saveCacheState(Podcast28568_Episode paramPodcast28568_Episode, String paramString, CacheItem.CacheState paramCacheState)
  {
    if ((paramString != null) && (paramPodcast28568_Episode.audioCacheService != null) && (paramPodcast28568_Episode.playlist != null))
    {
      int i;
      if (paramPodcast28568_Episode.isCurrentTrackActive())
        i = paramPodcast28568_Episode.audioService.getPosition();
      else
        i = -1;
      if (i != -1)
        paramPodcast28568_Episode.audioCacheService.putItem(paramString, i, paramCacheState);
      else
        paramPodcast28568_Episode.audioCacheService.putType(paramString, paramCacheState);
    }
  }

  private void setTimeCurrent(String paramString)
  {
    if (this.timeCurrent == null)
      this.timeCurrent = ((TextView)findViewById(R.id.time_current));
    if (this.timeCurrent != null)
      this.timeCurrent.setText(paramString);
  }

  private void setTimeTotal(String paramString)
  {
    if (this.timeTotal == null)
      this.timeTotal = ((TextView)findViewById(R.id.time_total));
    if (this.timeTotal != null)
      this.timeTotal.setText(paramString);
  }

  private void setStatusMessage(String paramString)
  {
    if (this.statusText == null)
      this.statusText = ((TextView)findViewById(R.id.status_text));
    if (this.statusText != null)
      this.statusText.setText(paramString);
  }

  private void setStatusText(CacheItem.CacheState paramCacheState)
  {
    if (this.statusText == null)
      this.statusText = ((TextView)findViewById(R.id.status_text));
    if (this.statusText != null)
    {
      // STOPPED and READY clear the status line instead of showing a label.
      if ((paramCacheState != CacheItem.CacheState.STOPPED) && (paramCacheState != CacheItem.CacheState.READY))
        this.statusText.setText(paramCacheState.getLabel(this));
      else
        this.statusText.setText("");
    }
  }

  /**
   * startService comes first, so the service keeps running apart from this binding. A bind is
   * requested only once. When already bound, onServiceConnected will not run again, so the seek
   * bar is refreshed here instead.
   */
  private void startAndBind(Intent paramIntent)
  {
    startService(paramIntent);
    if (!this.audioServiceBound)
    {
      this.audioBindRequested = true;
      // Flag 1 is Context.BIND_AUTO_CREATE.
      bindService(paramIntent, this.audioConnection, 1);
      return;
    }
    bindSeekBar();
  }

  /**
   * Starts only once the time view has been looked up, because the blinker toggles that view's
   * visibility.
   */
  private void startBlinking()
  {
    if ((this.blinker != null) && (this.timeCurrent != null))
    {
      this.blinker.start();
      this.timeCurrent.setVisibility(0);
    }
  }

  private void stopBlinking()
  {
    if (this.blinker != null)
      this.blinker.stop();
    if (this.timeCurrent != null)
      this.timeCurrent.setVisibility(0);
  }

  /**
   * The go-to-current-track entry is visible only when the service is bound, a track is shown,
   * this playlist is active and its current index differs from the shown track. The menu is
   * invalidated only when visibility actually changes.
   */
  private void updateGotoItem()
  {
    boolean bool1 = true;
    if (this.gotoCurrentTrackItem != null)
    {
      boolean bool2 = this.gotoCurrentTrackItem.isVisible();
      if ((this.audioService == null) || (this.trackIndex == -1) || (!isPlaylistActive()) || ((this.playlist != null) && (this.playlist.getCurrentIndex() == this.trackIndex)))
        bool1 = false;
      if (bool2 != bool1)
      {
        this.gotoCurrentTrackItem.setVisible(bool1);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * The cache's own state wins unless it is NONE or the cache service is unbound. For example, a
   * DOWNLOADED item that starts playing keeps showing DOWNLOADED.
   */
  private CacheItem.CacheState resolveState(String paramString, CacheItem.CacheState paramCacheState)
  {
    CacheItem.CacheState localCacheState;
    if (this.audioCacheService != null)
      localCacheState = this.audioCacheService.getType(paramString);
    else
      localCacheState = CacheItem.CacheState.NONE;
    return localCacheState == CacheItem.CacheState.NONE ? paramCacheState : localCacheState;
  }

  /**
   * Sets download and cancel visibility from the cache state of the shown track, and invalidates
   * the menu once, only if something changed. Without the cache service or a playlist, all three
   * entries are hidden.
   */
  private void updateMenuItems()
  {
    boolean bool2 = false;
    if ((this.audioCacheService != null) && (this.playlist != null))
    {
      String str = getCurrentUri();
      AudioItem localAudioItem = this.playlist.getItem(this.trackIndex);
      boolean bool1 = (localAudioItem != null) && (localAudioItem.isRemote()) && (!this.audioCacheService.isCached(str));
      if (this.downloadItem != null)
      {
        boolean bool8 = this.downloadItem.isVisible();
        boolean bool9 = (bool1) && (canDownload(str));
        if (bool8 != bool9)
        {
          this.downloadItem.setVisible(bool9);
          bool2 = true;
        }
      }
      if (this.cancelDownloadItem != null)
      {
        boolean bool6 = this.cancelDownloadItem.isVisible();
        boolean bool7 = (bool1) && (this.audioCacheService != null) && (this.audioCacheService.getType(str) == CacheItem.CacheState.DOWNLOADING);
        if (bool6 != bool7)
        {
          this.cancelDownloadItem.setVisible(bool7);
          bool2 = true;
        }
      }
      if (this.deleteItem != null)
      {
        boolean bool3 = this.deleteItem.isVisible();
        boolean bool4 = (localAudioItem != null) && (localAudioItem.isRemote()) && (this.audioCacheService.isCached(getCurrentUri()));
        if (bool3 != bool4)
        {
          this.deleteItem.setVisible(bool4);
          bool2 = true;
        }
      }
    }
    else
    {
      if ((this.downloadItem != null) && (this.downloadItem.isVisible()))
      {
        this.downloadItem.setVisible(false);
        bool2 = true;
      }
      if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible()))
      {
        this.cancelDownloadItem.setVisible(false);
        bool2 = true;
      }
      if ((this.deleteItem != null) && (this.deleteItem.isVisible()))
      {
        this.deleteItem.setVisible(false);
        bool2 = true;
      }
    }
    if (bool2)
      supportInvalidateOptionsMenu();
  }

  /**
   * Exactly one of play and pause is visible (8 is GONE, 0 is VISIBLE). The surrounding buttons
   * view gets the matching click action, so a tap anywhere on it toggles.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    int i = 0;
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.buttonsView == null)
      this.buttonsView = findViewById(R.id.buttons);
    if (this.buttonsView != null)
      this.buttonsView.setOnClickListener(paramBoolean ? this.pauseClickListener : this.playClickListener);
    if (this.playButton != null)
      this.playButton.setVisibility(paramBoolean ? 8 : 0);
    if (this.pauseButton != null)
      this.pauseButton.setVisibility(!paramBoolean ? 8 : i);
  }

  /**
   * Shows the position stored for the URI. A stored value of 0 or less leaves the bar untouched.
   */
  private void updateProgressFor(String paramString)
  {
    if (this.audioCacheService != null)
    {
      int i = this.audioCacheService.getInt(paramString);
      if ((i > 0) && (getSeekBar() != null))
      {
        this.seekBar.setProgress(i);
        setTimeCurrent(TimeFormatter.formatMillis(i));
      }
    }
  }

  private void bindSeekBar()
  {
    // Looked up again on every call because onStop clears the field.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if ((this.seekBar != null) && (this.audioService != null))
    {
      boolean bool = (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.audioService.currentTrackIndex == this.trackIndex);
      // Live duration and position are used only when the service is ready and on this track.
      // Otherwise the bar shows the position stored in the cache for the shown item.
      if ((this.audioService.isPrepared()) && (bool))
      {
        this.seekBar.setMax(this.audioService.getDuration());
        int m = this.audioService.getPosition();
        if (m > 0)
        {
          this.seekBar.setProgress(m);
          setTimeCurrent(TimeFormatter.formatMillis(m));
        }
        else
        {
          this.seekBar.setProgress(0);
          setTimeCurrent("0:00");
        }
        int n = this.audioService.getDuration();
        if (n > 0)
          setTimeTotal(TimeFormatter.formatMillis(n));
        else
          setTimeTotal("0:00");
        // Starts the one-second refresh loop, which ends by itself once playback stops.
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
      }
      else
      {
        AudioItem localAudioItem;
        if (this.playlist != null)
          localAudioItem = this.playlist.getItem(this.trackIndex);
        else
          localAudioItem = null;
        if ((this.audioCacheService != null) && (localAudioItem != null))
        {
          int k = this.audioCacheService.getInt(localAudioItem.uri);
          if (k > 0)
          {
            this.seekBar.setProgress(k);
            setTimeCurrent(TimeFormatter.formatMillis(k));
          }
          else
          {
            this.seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
      }
      // Only user drags act here. The service is seeked only when it is on this track, but the
      // position is always stored in the cache. A later play then starts from it through
      // getSeekPosition.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
        {
          if ((paramBoolean) && (Podcast28568_Episode.this.audioService != null))
          {
            if ((Podcast28568_Episode.this.playlist != null) && (Podcast28568_Episode.this.playlist.isSameAs(Podcast28568_Episode.this.audioService.getPlaylist())) && (Podcast28568_Episode.this.audioService.currentTrackIndex == Podcast28568_Episode.this.trackIndex))
              Podcast28568_Episode.this.audioService.seekTo(paramInt);
            Podcast28568_Episode.this.setTimeCurrent(TimeFormatter.formatMillis(paramInt));
            if (Podcast28568_Episode.this.audioCacheService != null)
              Podcast28568_Episode.this.audioCacheService.putInt(Podcast28568_Episode.this.getCurrentUri(), paramInt);
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar paramSeekBar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar paramSeekBar)
        {
        }
      });
      // The pause button shows only when the service is playing this very track.
      updatePlayPauseButtons((this.audioService.isPlaying()) && (bool));
    }
  }

  private SeekBar getSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    return this.seekBar;
  }

  /**
   * Returns 0 when there is no bar.
   */
  private int getSeekPosition()
  {
    int i = 0;
    if (getSeekBar() != null)
      i = this.seekBar.getProgress();
    return i;
  }

  /**
   * Fills the screen for item paramInt. An index with no item changes nothing, trackIndex
   * included.
   */
  private void showTrack(int paramInt)
  {
    if (this.playlist != null)
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        this.trackIndex = paramInt;
        String str1 = localAudioItem.title;
        String str2 = localAudioItem.description;
        String str4;
        if ((localAudioItem.date != null) && (localAudioItem.date.length() > 0))
        {
          Date localDate = DateParser.parse(localAudioItem.date);
          Date localDate2 = new Date();
          if (localDate != null)
            str4 = DateUtils.getRelativeTimeSpanString(localDate.getTime(), localDate2.getTime(), 60000L, 327680).toString();
          else
            str4 = localAudioItem.date;
        }
        else
        {
          str4 = "";
        }
        TextView localTextView1 = (TextView)findViewById(R.id.title_text);
        if (localTextView1 != null)
          localTextView1.setText(str1);
        TextView localTextView2 = (TextView)findViewById(R.id.track_text);
        if ((this.trackIndex != -1) && (this.playlist != null))
        {
          // Shown 1-based: trackIndex 0 of a 12-item playlist reads as "1 of 12".
          String str10 = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
          if (localTextView2 != null)
          {
            localTextView2.setText(str10);
            localTextView2.setVisibility(0);
          }
        }
        else if (localTextView2 != null)
        {
          localTextView2.setVisibility(8);
        }
        TextView localTextView3 = (TextView)findViewById(R.id.date_text);
        if ((str4 != null) && (str4.length() > 0))
        {
          if (localTextView3 != null)
          {
            localTextView3.setText(str4);
            localTextView3.setVisibility(0);
          }
        }
        else if (localTextView3 != null)
        {
          localTextView3.setVisibility(8);
        }
        TextView localTextView4 = (TextView)findViewById(R.id.description_text);
        if (localTextView4 != null)
        {
          if (str2 != null)
            localTextView4.setText(str2);
          else
            localTextView4.setText(getString(R.string.no_description));
        }
        TextView localTextView5 = (TextView)findViewById(R.id.artist_heading);
        View localView = findViewById(R.id.artist_line);
        TextView localTextView6 = (TextView)findViewById(R.id.artist_text);
        String artist = localAudioItem.artist != null ? localAudioItem.artist : "";
        if (artist.length() > 0)
        {
          if (localTextView5 != null)
            localTextView5.setVisibility(0);
          if (localView != null)
            localView.setVisibility(0);
          if (localTextView6 != null)
          {
            localTextView6.setText(artist);
            localTextView6.setVisibility(0);
          }
        }
        else
        {
          if (localTextView5 != null)
            localTextView5.setVisibility(8);
          if (localView != null)
            localView.setVisibility(8);
          if (localTextView6 != null)
            localTextView6.setVisibility(8);
        }
        updateStatusFor(localAudioItem.uri);
        updateProgressFor(localAudioItem.uri);
        // A duration of 0 or less leaves the total and the bar max unchanged. The bar max is the
        // duration scaled by 1000, so 90 gives 90000, while formatDuration gets the unscaled
        // value.
        if (localAudioItem.duration > 0)
        {
          setTimeTotal(TimeFormatter.formatSeconds(localAudioItem.duration));
          if (getSeekBar() != null)
            this.seekBar.setMax(localAudioItem.duration * 1000);
        }
        updateGotoItem();
        updateMenuItems();
        // Same state handling as applyPlaybackState, driven by the service's current state.
        if (this.audioService != null)
        {
          updatePlayPauseButtons(this.audioService.isPlaying());
          AudioService.PlaybackState localPlaybackState = this.audioService.getPlaybackState();
          if (localPlaybackState == AudioService.PlaybackState.Playing)
          {
            bindSeekBar();
            startBlinking();
            setStatusText(resolveState(getCurrentUri(), CacheItem.CacheState.PLAYING));
          }
          else if (localPlaybackState == AudioService.PlaybackState.Paused)
          {
            stopBlinking();
            setStatusText(CacheItem.CacheState.PAUSED);
          }
          else if (localPlaybackState == AudioService.PlaybackState.Stopped)
          {
            resetSeekBar();
            startBlinking();
            setStatusText(resolveState(getCurrentUri(), CacheItem.CacheState.STOPPED));
          }
          else if (localPlaybackState == AudioService.PlaybackState.Preparing)
          {
            startBlinking();
            if (this.playlist != null)
            {
              AudioItem localAudioItem2 = this.playlist.getItem(this.trackIndex);
              if ((localAudioItem2 != null) && (localAudioItem2.isRemote()) && ((this.audioCacheService == null) || (!this.audioCacheService.isCached(localAudioItem2.uri))))
                setStatusMessage(getString(R.string.buffering));
            }
          }
        }
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AnalyticsIds.getName(this, this.analyticsId)).append(")");
      }
    }
  }

  private void updateStatusFor(String paramString)
  {
    if (this.audioCacheService != null)
    {
      CacheItem.CacheState localCacheState = this.audioCacheService.getType(paramString);
      setStatusText(localCacheState);
    }
  }

  /**
   * Returns "" when there is no playlist or no item at trackIndex.
   */
  private String getCurrentUri()
  {
    String str = "";
    if (this.playlist != null)
    {
      AudioItem localAudioItem = this.playlist.getItem(this.trackIndex);
      if (localAudioItem != null)
        str = localAudioItem.uri;
    }
    return str;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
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
    finish();
    super.onBackPressed();
  }

  /**
   * Handles ids 11 to 19 added in onCreateContextMenu. Download and delete requests fall back to
   * intents for the cache service when it is not bound.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    boolean bool2 = true;
    switch (paramMenuItem.getItemId())
    {
      // 11 and 12 differ only in the autoplay flag.
      case 11:
        if (this.audioCacheService != null)
        {
          this.audioCacheService.startDownload(getCurrentUri(), false, true);
        }
        else
        {
          Intent localIntent3 = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          localIntent3.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
          localIntent3.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
          startService(localIntent3);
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
          Intent localIntent4 = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          localIntent4.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
          localIntent4.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
          startService(localIntent4);
        }
        break;
      case 13:
        if (this.audioCacheService != null)
          this.audioCacheService.cancelDownload(getCurrentUri());
        break;
      case 14:
        // 14 always streams; 15 uses the play mode read from preferences.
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
      // Rewind seeks the service to 0 and clears the stored position of the service's current
      // item. The bar is reset only when that item is the shown one.
      case 18:
        if (isPlaylistActive())
        {
          this.audioService.seekTo(0);
          if ((this.audioCacheService != null) && (this.playlist != null))
          {
            AudioItem localAudioItem2 = this.playlist.getCurrentItem();
            if (localAudioItem2 != null)
              this.audioCacheService.putInt(localAudioItem2.uri, 0);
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
          Intent localIntent2 = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          localIntent2.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
          startService(localIntent2);
        }
        break;
      default:
        bool2 = super.onContextItemSelected(paramMenuItem);
        break;
    }
    return bool2;
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setToolbarTitle(R.string.Podcast28568_activity_title);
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

    // Restores the index saved under "Track" in onSaveInstanceState.
    if (paramBundle != null)
    {
      this.trackIndex = paramBundle.getInt("Track");
      if ((this.playlist != null) && (this.trackIndex != -1))
        showTrack(this.trackIndex);
    }
    if ((this.playlist != null) && (this.trackIndex == -1))
    {
      Intent localIntent = getIntent();
      if (localIntent != null)
      {
        int i = localIntent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = Podcast28568_PlaylistManager.getCurrentPlaylist();
        showTrack(i);
      }
    }
    AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    // -1 takes the tint from the toolbar theme.
    applyTint(-1);
  }


  /**
   * Builds the playback menu from service and cache state. Remote, uncached tracks may get
   * download, cancel, stream, pause and stop; other tracks get play, pause and stop. Rewind
   * appears only once the bar is past 0, and delete only for cached files. Nothing is added before
   * the cache service is bound and a playlist is loaded.
   */
  @Override
  public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo)
  {
    super.onCreateContextMenu(paramContextMenu, paramView, paramContextMenuInfo);
    if (paramContextMenu == null)
      return;
    paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    if ((this.audioCacheService != null) && (this.playlist != null))
    {
      AudioItem localAudioItem = this.playlist.getItem(this.trackIndex);
      if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!this.audioCacheService.isCached(getCurrentUri())))
      {
        // Download entries need downloadEnabled and a state that canDownload accepts.
        if ((downloadEnabled) && (canDownload(getCurrentUri())))
        {
          addMenuItem(paramContextMenu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(paramContextMenu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentUri()))
          addMenuItem(paramContextMenu, 13, R.string.audio_context_menu_cancel_download);
        String str = getCurrentUri();
        boolean bool1 = false;
        if (this.audioCacheService != null)
        {
          CacheItem.CacheState localCacheState = this.audioCacheService.getType(str);
          // Stream is offered only when the track is not already streaming, downloading,
          // downloaded, playing or paused.
          if ((localCacheState != CacheItem.CacheState.STREAMING) && (localCacheState != CacheItem.CacheState.DOWNLOADING)
              && (localCacheState != CacheItem.CacheState.DOWNLOADED) && (localCacheState != CacheItem.CacheState.PLAYING)
              && (localCacheState != CacheItem.CacheState.PAUSED))
            bool1 = true;
        }
        if (bool1)
          addMenuItem(paramContextMenu, 14, R.string.audio_context_menu_stream);
        if ((isCurrentTrackActive()) && (this.audioService.isPlaying()))
          addMenuItem(paramContextMenu, 16, R.string.audio_context_menu_pause);
        if ((isCurrentTrackActive()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
          addMenuItem(paramContextMenu, 17, R.string.audio_context_menu_stop);
      }
      else if (this.audioService != null)
      {
        if ((!isCurrentTrackActive()) || (!this.audioService.isPlaying()))
          addMenuItem(paramContextMenu, 15, R.string.audio_context_menu_play);
        if ((isCurrentTrackActive()) && (this.audioService.isPlaying()))
          addMenuItem(paramContextMenu, 16, R.string.audio_context_menu_pause);
        if ((isCurrentTrackActive()) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
          addMenuItem(paramContextMenu, 17, R.string.audio_context_menu_stop);
      }
      else if ((!isCurrentTrackActive()) || (!this.audioService.isPlaying()))
      {
        addMenuItem(paramContextMenu, 15, R.string.audio_context_menu_play);
      }
      if ((this.seekBar != null) && (this.seekBar.getProgress() > 0))
        addMenuItem(paramContextMenu, 18, R.string.audio_context_menu_rewind);
      if (this.audioCacheService.isCached(getCurrentUri()))
        addMenuItem(paramContextMenu, 19, R.string.audio_context_menu_delete);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.podcast_episode_options_menu, paramMenu);
    // References are kept so updateMenuItems and updateGotoItem can toggle these entries later.
    this.gotoCurrentTrackItem = paramMenu.findItem(R.id.goto_current_track);
    this.downloadItem = paramMenu.findItem(R.id.download);
    this.cancelDownloadItem = paramMenu.findItem(R.id.cancel_download);
    this.deleteItem = paramMenu.findItem(R.id.delete);
    if (this.showShareAction)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, true);
  }



  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * A running instance is reused for a new episode. The manager's playlist replaces the current
   * one only when it is not null. A missing TRACK_INDEX (-1) keeps the shown track.
   */
  @Override
  protected void onNewIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      setIntent(paramIntent);
      Playlist localPlaylist = Podcast28568_PlaylistManager.getCurrentPlaylist();
      if (localPlaylist != null)
        this.playlist = localPlaylist;
      int i = paramIntent.getIntExtra("TRACK_INDEX", -1);
      if (i != -1)
        showTrack(i);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool2;
    switch (paramMenuItem.getItemId())
    {
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        bool2 = true;
        break;
      // Shares "title (artist, album, date) uri" and leaves out empty parts. For example, T
      // with artist A and no album gives "T (A, <date>) <uri>". Without a playlist, the
      // activity title is shared. With a playlist but no item at trackIndex, the text is empty.
      case R.id.share:
      {
        String str1 = "";
        String str0 = getTitle().toString();
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(this.trackIndex);
          if (localAudioItem != null)
          {
            String str2 = localAudioItem.title;
            String str3 = localAudioItem.artist;
            String str4 = localAudioItem.album;
            String str5 = localAudioItem.date;
            boolean k = (str3 != null) && (str3.length() > 0);
            boolean m = (str4 != null) && (str4.length() > 0);
            boolean n = (str5 != null) && (str5.length() > 0) && (DateParser.parse(str5) != null);
            if ((k) || (m) || (n))
            {
              String str6 = str2 + " (";
              if (k)
              {
                str6 = str6 + str3;
                if (m)
                  str6 = str6 + ", " + str4;
                if (n)
                {
                  Date localDate3 = DateParser.parse(str5);
                  if (localDate3 != null)
                    str6 = str6 + ", " + DateUtils.formatDateTime(this, localDate3.getTime(), 524304);
                }
              }
              else if (m)
              {
                str6 = str6 + str4;
                if (n)
                {
                  Date localDate1 = DateParser.parse(str5);
                  if (localDate1 != null)
                    str6 = str6 + ", " + DateUtils.formatDateTime(this, localDate1.getTime(), 524304);
                }
              }
              else if (n)
              {
                Date localDate2 = DateParser.parse(str5);
                if (localDate2 != null)
                  str6 = str6 + DateUtils.formatDateTime(this, localDate2.getTime(), 524304);
              }
              str2 = str6 + ")";
            }
            String str8 = str2 + " ";
            str1 = str8 + localAudioItem.uri;
          }
        }
        else
        {
          str1 = str0;
        }
        Intent localIntent2 = new Intent("android.intent.action.SEND");
        localIntent2.setType("text/plain");
        localIntent2.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, str1));
        startActivity(localIntent2);
        bool2 = true;
        break;
      }
      case R.id.stop:
        if (isPlaylistActive())
          startService(new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        bool2 = true;
        break;
      case R.id.download:
        if (this.audioCacheService != null)
        {
          this.audioCacheService.startDownload(getCurrentUri(), false, false);
        }
        else
        {
          Intent localIntent3 = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          localIntent3.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
          localIntent3.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
          startService(localIntent3);
        }
        bool2 = true;
        break;
      case R.id.cancel_download:
        if (this.audioCacheService != null)
          this.audioCacheService.cancelDownload(getCurrentUri());
        bool2 = true;
        break;
      // -1 means the playlist has no current track.
      case R.id.goto_current_track:
        if (this.playlist != null)
        {
          int j = this.playlist.getCurrentIndex();
          if (j != -1)
            showTrack(j);
          else
            Toast.makeText(this, R.string.no_current_track, 1).show();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        bool2 = true;
        break;
      case R.id.rewind:
        if (isPlaylistActive())
        {
          this.audioService.seekTo(0);
          if ((this.audioCacheService != null) && (this.playlist != null))
          {
            AudioItem localAudioItem1 = this.playlist.getCurrentItem();
            if (localAudioItem1 != null)
              this.audioCacheService.putInt(localAudioItem1.uri, 0);
          }
          if ((getSeekBar() != null) && (isCurrentTrackActive()))
          {
            this.seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
        }
        bool2 = true;
        break;
      case R.id.delete:
        if (this.audioCacheService != null)
        {
          this.audioCacheService.deleteCachedFile(getCurrentUri());
        }
        else
        {
          Intent localIntent4 = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          localIntent4.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentUri());
          startService(localIntent4);
        }
        bool2 = true;
        break;
      default:
        bool2 = super.onOptionsItemSelected(paramMenuItem);
        break;
    }
    return bool2;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  /**
   * Go-to is shown only when this playlist is the service's, its current index is set and that
   * index differs from the shown track. Download, cancel and delete need downloadEnabled, the
   * cache service and a playlist; otherwise they are hidden.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    if (this.gotoCurrentTrackItem != null)
    {
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean bool1 = this.playlist.isSameAs(this.audioService.getPlaylist());
        int j = this.playlist.getCurrentIndex();
        this.gotoCurrentTrackItem.setVisible((bool1) && (j != -1) && (j != this.trackIndex));
      }
      else
      {
        this.gotoCurrentTrackItem.setVisible(false);
      }
    }
    if ((downloadEnabled) && (this.audioCacheService != null) && (this.playlist != null))
    {
      String str = getCurrentUri();
      AudioItem localAudioItem = this.playlist.getItem(this.trackIndex);
      boolean bool2 = (localAudioItem != null) && (localAudioItem.isRemote()) && (!this.audioCacheService.isCached(str));
      if (this.downloadItem != null)
        this.downloadItem.setVisible((bool2) && (canDownload(str)));
      if (this.cancelDownloadItem != null)
        this.cancelDownloadItem.setVisible((bool2) && (isQueuedOrDownloading(str)));
      if (this.deleteItem != null)
        this.deleteItem.setVisible((localAudioItem != null) && (localAudioItem.isRemote()) && (this.audioCacheService.isCached(getCurrentUri())));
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
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    paramBundle.putInt("Track", this.trackIndex);
  }

  /**
   * Loads the playlist, shows the saved or requested track, binds both services and registers the
   * three receivers. Each step is guarded, so a repeated onStart does not bind or register twice.
   * onStop undoes all of it.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    if (this.playlist == null)
    {
      this.playlist = Podcast28568_PlaylistManager.getCurrentPlaylist();
      this.playlist = Podcast28568_PlaylistManager.getCurrentPlaylist();
    }
    if (this.playlist != null)
    {
      if (this.trackIndex != -1)
      {
        showTrack(this.trackIndex);
      }
      else
      {
        Intent localIntent1 = getIntent();
        if (localIntent1 != null)
        {
          int j = localIntent1.getIntExtra("TRACK_INDEX", -1);
          if (j != -1)
            showTrack(j);
        }
      }
    }
    // Read on every start, so a changed preference applies on return from the preferences screen.
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    // audioBindRequested blocks a second bind while the first one is still connecting.
    if ((!this.audioServiceBound) && (!this.audioBindRequested))
    {
      this.audioBindRequested = true;
      Intent localIntent2 = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, getApplicationContext(), AudioService.class);
      localIntent2.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
      bindService(localIntent2, this.audioConnection, 1);
    }
    if ((!this.cacheServiceBound) && (!this.cacheBindRequested))
    {
      this.cacheBindRequested = true;
      bindService(new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), this.audioCacheConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
      localIntentFilter3.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter3.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
      localIntentFilter3.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
      localIntentFilter3.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, localIntentFilter3);
    }
    if (this.fileDownloaderReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");
      localIntentFilter2.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS");
      localIntentFilter2.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
      localIntentFilter2.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      if (this.fileDownloaderReceiver != null)
        registerReceiver(this.fileDownloaderReceiver, localIntentFilter2);
    }
    if (this.audioCacheServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
      localIntentFilter1.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
      localIntentFilter1.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
      localIntentFilter1.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
      localIntentFilter1.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
      localIntentFilter1.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
      localIntentFilter1.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
      localIntentFilter1.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheServiceReceiver != null)
        registerReceiver(this.audioCacheServiceReceiver, localIntentFilter1);
    }
    bindSeekBar();
  }

  /**
   * The cache is saved before unbinding, because audioCacheService is cleared below. When the
   * service is not bound, the save goes out as a SAVE_CACHE intent instead. The request flags are
   * reset so the next onStart binds again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (this.audioCacheService != null)
    {
      this.audioCacheService.saveCache("Podcast28568_cache.dat");
    }
    else
    {
      Intent localIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      localIntent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", "Podcast28568_cache.dat");
      startService(localIntent);
    }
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
    // Dropped so the views are looked up again after the next start.
    this.statusText = null;
    this.seekBar = null;
  }

  /**
   * A background of -1 leaves the existing backgrounds as they are, but the tint is still applied.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int tintColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout localLinearLayout1 = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout1 != null)
        localLinearLayout1.setBackgroundColor(this.toolbarColor);
      LinearLayout localLinearLayout2 = (LinearLayout)findViewById(R.id.episode_header);
      if (localLinearLayout2 != null)
        localLinearLayout2.setBackgroundColor(this.toolbarColor);
    }
    applyTint(tintColor);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * -1 takes the tint from the toolbar theme. If that theme attribute is unset (0), the previous
   * tintColor, initially 0xDFFFFFFF, is kept. SRC_IN recolours the icons while keeping their
   * shapes.
   */
  private void applyTint(int paramInt) {
    ImageView localImageView1;
    TextView localTextView1;
    TextView localTextView2;
    TextView localTextView3;
    TextView localTextView4;
    TextView localTextView5;
    TextView localTextView6;

    if (paramInt == -1)
    {
      int i = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (i != 0)
      {
        this.tintColor = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, i));
      }
    } else {
      this.tintColor = paramInt;
    }


      localImageView1 = (ImageView)findViewById(R.id.play);
      if (localImageView1 != null)
        localImageView1.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
      if (localImageView2 != null)
        localImageView2.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      localTextView1 = (TextView)findViewById(R.id.time_current);
      if (localTextView1 != null)
        localTextView1.setTextColor(this.tintColor);
      localTextView2 = (TextView)findViewById(R.id.status_text);
      if (localTextView2 != null)
        localTextView2.setTextColor(this.tintColor);
      localTextView3 = (TextView)findViewById(R.id.time_total);
      if (localTextView3 != null)
        localTextView3.setTextColor(this.tintColor);
      localTextView4 = (TextView)findViewById(R.id.track_text);
      if (localTextView4 != null)
        localTextView4.setTextColor(this.tintColor);
      localTextView5 = (TextView)findViewById(R.id.date_text);
      if (localTextView5 != null)
        localTextView5.setTextColor(this.tintColor);
  }
}
