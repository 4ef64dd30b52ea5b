/*
 * Shows one episode from the current playlist and drives its playback and offline caching through
 * two bound services, an audio player service and an audio cache service. onStart binds both
 * services and registers three broadcast receivers, and onStop saves the cache, unbinds and
 * unregisters, so between stop and the next start the service and receiver fields are null.
 * Broadcasts from the player, the file downloader and the cache update the status line, seek bar,
 * play/pause buttons, download progress bar and menu items, and each is filtered to the uri of the
 * episode at trackIndex. User actions from the buttons, the options menu and the context menu go
 * to the services as direct calls when bound, or as startService intents when not. The resume
 * position of each episode is stored per uri in the cache service with putInt and read back with
 * getInt.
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

public class Podcast28567_Episode extends MivorioActivity {
    /**
     * Static, so it is shared by every instance. While false, the download and download-and-play
     * entries are never added to the context menu, and onPrepareOptionsMenu hides the download,
     * cancel and delete options.
     */
    private static boolean downloadsEnabled = false;

    /**
     * Static checker used only by isParentReachable. One instance serves all instances of this
     * activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Last swatch colour passed to onToolbarSwatchReady. It is used as the background of the music
	 * controls row.
	 */
	private int toolbarColor;
	
	private ImageButton playButton;
	private ImageButton pauseButton;	
	private View buttonsView;
	private SeekBar seekBar;
	/**
	 * Finds the seek bar lazily and caches it in the field. Many callers test getSeekBar() and
	 * then use the field directly, which works because this call fills the field. onStop clears
	 * the field, so after a restart the view is looked up again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgressBar;
	
	/**
	 * Returns the cache state for the uri, or defaultState when the cache service is unbound or
	 * has no entry (NONE). Example: while playing, a downloaded file shows DOWNLOADED, and a file
	 * with no cache entry shows the PLAYING default.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState ct =  audioCacheService != null ? audioCacheService.getType(uri) : CacheItem.CacheState.NONE;
		if (ct == CacheItem.CacheState.NONE)
			ct = defaultState;
		return ct;
	}

	/**
	 * A toolbarTint of -1 asks for the colour from the theme's toolbar_theme attribute. If that
	 * attribute resolves to 0, the field keeps its previous value, which starts at 0xDFFFFFFF. The
	 * chosen tint is then applied to the play and pause icons and to five text views.
	 */
	private void applyToolbarColor(int toolbarTint)
	{
		// -1 means: take the tint from the toolbar theme
		if (toolbarTint == -1)
		{
			int paletteTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (paletteTheme != 0)
				this.toolbarTint = ThemeUtils.resolveColor(ThemeUtils.resolveStyle(this, paletteTheme));
		}
		else
			this.toolbarTint = toolbarTint;
		
		// Each view may be missing from the layout, so every lookup is null-checked before it is
		// tinted.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.toolbarTint);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(this.toolbarTint);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.toolbarTint);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(this.toolbarTint);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(this.toolbarTint);
	}
	
	/**
	 * A swatchColor of -1 leaves both backgrounds unchanged. The tint is applied in every case,
	 * and a tint of -1 falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTint)
	{
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
			linearLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(swatchColor);
		}
		
		applyToolbarColor(toolbarTint);
	}

	/**
	 * Item ids for the context menu, all added in group 0. onContextItemSelected switches on these
	 * values, and any other id goes to the superclass.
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
	 * Bound to the thread that constructs the activity. It posts the delayed status reset after a
	 * cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Index of the episode shown. -1 means none. Only showTrack assigns it, and only when the
	 * playlist has an item there. It is saved under "Track" in onSaveInstanceState.
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	private boolean shareEnabled = false;
	int analyticsId = -1;
	/**
	 * Starts as STREAM and is replaced in onStart by the preference value. The play button and the
	 * context-menu Play entry pass it to startPlayback.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * Default tint for the controls until applyToolbarColor replaces it.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast28567_activity_title);
		
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// The analytics id is resolved by key only once per instance, because the field starts at
		// -1.
		if (analyticsId == -1)
			analyticsId = AnalyticsIds.getId(this, "com.mivorio.dev245803.app709825.Podcast28567");
		
		// After recreation, the index saved by onSaveInstanceState is restored. The episode is
		// shown here only if a playlist is already present.
		if (savedInstanceState != null)
		{
	    	trackIndex = savedInstanceState.getInt("Track");
	    	
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
		
		// With a playlist and no restored index, the episode comes from the launching intent's
		// TRACK_INDEX extra. The local variable shadows the field, and showTrack sets the field
		// only for a valid item.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28567_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
                
		// Loads a banner ad into the contentAdLayout container.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBannerAd(this, layout);
                
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Tints the controls from the theme straight away. onToolbarSwatchReady may override the
        // tint later.
        applyToolbarColor(-1);
	}
	
	/**
	 * Rebuilt from the current playback and cache states each time the menu opens. The entries
	 * depend on whether the episode is remote and uncached, and on whether the audio service is on
	 * this track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// With no bound cache service or no playlist, the menu holds only its header title.
			if (audioCacheService != null && playlist != null)
			{
				AudioItem track = playlist.getItem(trackIndex);
				// Remote episodes not yet in the cache get the download, cancel and stream
				// choices. Local or cached episodes go to the play branches below.
				if (track != null && track.isRemote() && !audioCacheService.isCached(getCurrentFileUrl()))
				{
					if (downloadsEnabled && canDownload(getCurrentFileUrl()))
					{
						addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					// Cancel is offered while the cache state is QUEUED or DOWNLOADING.
					if (isQueuedOrDownloading(getCurrentFileUrl()))
						addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					String uri = getCurrentFileUrl();
					boolean canDownload = true;
					if (audioCacheService != null)
					{
						CacheItem.CacheState cs = audioCacheService.getType(uri);
						// Stream is withheld while the file is already streaming, downloading,
						// downloaded, playing or paused. Any other state, NONE included, allows
						// it.
						if (cs == CacheItem.CacheState.STREAMING || cs == CacheItem.CacheState.DOWNLOADING || cs == CacheItem.CacheState.DOWNLOADED
								|| cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.PAUSED)
							canDownload = false;
					}
					if (canDownload)
						addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
					// isCurrentTrackPlaying is false without an audio service, so the audioService
					// calls here are reached only when it is bound.
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
				else if (audioService != null)
				{
					// Play appears unless this exact track is playing now. A paused track
					// therefore shows both Play and Stop.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
				else
				{
					// With no audio service, isCurrentTrackPlaying is false and the first test
					// short-circuits, so Play is always added here.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
				// Rewind appears only once the seek bar has moved past 0 ms.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
				if (audioCacheService.isCached(getCurrentFileUrl()))
					addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * findItem guards against adding the same id twice to one menu.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleId);
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        // Read back as "Track" in onCreate to restore the shown episode.
        savedInstanceState.putInt("Track", trackIndex);
  }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
	    // These references are kept so that onPrepareOptionsMenu and updateDownloadMenuItems can
	    // toggle visibility without looking the items up again.
	    goToTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);
    	
	    // When sharing is off, the share item is removed from the inflated menu.
	    if (shareEnabled)
	    {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if (item != null)
	    	{
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
	    	}
	    }
	    else
	    {
	    	menu.removeItem(R.id.share);
	    }
	    
	    // The superclass receives the inflater and the menu together with a true flag.
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The new intent replaces the stored one so that later getIntent calls in onStart read it. The
	 * playlist is replaced only if the manager returns one. An index of -1 leaves the shown
	 * episode unchanged.
	 */
	@Override
	protected void onNewIntent(Intent newIntent)
	{
		if (newIntent != null)
		{
			setIntent(newIntent);
			
			Playlist newPlaylist = Podcast28567_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
	    		playlist = newPlaylist;
			
	    	int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
	    		showTrack(trackIndex);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
	    
	    // Handle item selection
	    switch (item.getItemId()) {
	        // Opens the podcast preferences screen. The play mode chosen there is read again in
	        // onStart.
	        case R.id.preferences:
	        	{
	                Intent intent = new Intent(this, PodcastPreferences.class);
	                startActivity(intent);
	        	}
	        	handled = true;
	        	break;
	        case R.id.share:
				{
					// Builds "title (artist, album, date) uri" and leaves out any missing part.
					// Example: with artist A and album B but no parsable date, the text is "T (A,
					// B) <uri>". With only a date it is "T (<date>) <uri>". With none of the
					// three, it is "T <uri>".
					String text = "";
					String appTitle = getTitle().toString();
		        	if (playlist != null)
		        	{
		        		AudioItem track = playlist.getItem(trackIndex);
		        		if (track != null)
		        		{
		        			String trackTitle = track.title;
		        			String artist = track.artist;
		        			String album = track.album;
		        			String trackDate = track.date;
		        			boolean hasArtist = artist != null && artist.length() > 0;
		        			boolean hasAlbum = album != null && album.length() > 0;
		        			// A date counts only if DateParser can parse it, so an unparsable date
		        			// string is left out of the shared text.
		        			boolean hasDate = trackDate != null && trackDate.length() > 0 && DateParser.parse(trackDate) != null;
		        			if (hasArtist || hasAlbum || hasDate)
		        			{
		        				String artistStr = "";

	        					artistStr += trackTitle;

	        					artistStr += " (";
		        				if (hasArtist)
		        				{
		        					artistStr += artist;
			        				if (hasAlbum)
			        				{
			        					artistStr += ", ";
				        				artistStr += album;
			        				}
			        				if (hasDate)
			        				{
			        					Date date = DateParser.parse(trackDate);
			        					if (date != null)
			        					{
			        						artistStr += ", ";
			        						artistStr += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
			        					}
			        				}
		        				}
		        				else if (hasAlbum)
		        				{
	        						artistStr += album;
			        				if (hasDate)
			        				{
			        					Date date = DateParser.parse(trackDate);
			        					if (date != null)
			        					{
			        						artistStr += ", ";
			        						artistStr += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
			        					}
			        				}
		        				}
		        				else if (hasDate)
		        				{
		        					Date date = DateParser.parse(trackDate);
		        					if (date != null)
		        					{
		        						artistStr += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		        					}
		        				}
		        				
		        				artistStr += ")";
		        				
		        				trackTitle = artistStr;
		        			}
	        				text = trackTitle;
		        			text += " ";
		        			text += track.uri;
		        		}
		        	}
		        	else
		        		text = appTitle;
		        	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					// The composed text is inserted into the listening_to string resource and sent
					// as plain text through the system share chooser.
					intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
					startActivity(intent);
				}
				handled = true;
	        	break;
	        case R.id.stop:
				// STOP is sent only when the audio service holds this activity's playlist,
				// whatever track it is on.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				handled = true;
				break;
	    	case R.id.download:
				// Calls the bound cache service directly. When unbound, a DOWNLOAD intent starts
				// the service with the same uri and autoplay set to false.
				if (audioCacheService != null)
					audioCacheService.startDownload(getCurrentFileUrl(), false, false);
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
					startService(intent);
				}
				handled = true;
				break;
	    	case R.id.cancel_download:
				// Cancel needs the bound service, and nothing happens when it is not bound.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUrl());
				handled = true;
				break;
	    	case R.id.goto_current_track:
	    		// Shows the playlist's current index, which is the track the player is on. A toast
	    		// explains when there is no current track or no playlist.
	    		if (playlist != null)
	    		{
	    			int trackIndex = playlist.getCurrentIndex();
	    			if (trackIndex != -1)
	    				showTrack(trackIndex);
	    			else
	    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		}
	    		else
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				handled = true;
	    		break;
	    	case R.id.rewind:
	        	// Seeks the player to 0 and stores 0 as the resume position of the playlist's
	        	// current item. The seek bar is reset only when the shown episode is that current
	        	// track.
	        	if (isPlaylistPlaying())
	        	{
	        		audioService.seekTo(0);
	        		if (audioCacheService != null && playlist != null)
	        		{
	        			AudioItem p = playlist.getCurrentItem();
	        			if (p != null)
	        				audioCacheService.putInt(p.uri, 0);
	        		}
	        		if (getSeekBar() != null && isCurrentTrackPlaying())
	        		{
	        			seekBar.setProgress(0);
	        			setCurrentTime("0:00");
	        		}
	        	}
	        	handled = true;
	        	break;
	    	case R.id.delete:
	    		// Deletes the cached file directly or through a DELETE intent. The DELETED
	    		// broadcast then updates the status line.
	    		if (audioCacheService != null)
	    			audioCacheService.deleteCachedFile(getCurrentFileUrl());
	    		else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
	    		handled = true;
	    		break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
	    }
	    
	    return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Go-to-track is visible only while the service holds this playlist, has a current index,
	    // and that index differs from the shown episode.
	    if (goToTrackItem != null)
	    {
	    	if (playlist != null && audioService != null)
	    	{
		    	boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
		    	int currentTrack = playlist.getCurrentIndex();
	    		goToTrackItem.setVisible(isPlaylistPlaying && currentTrack != -1 && currentTrack != trackIndex);
	    	}
	    	else
	    		goToTrackItem.setVisible(false);
	    }
	    // The download options need downloads enabled, a bound cache service and a playlist.
	    // Otherwise all three are hidden.
	    if (downloadsEnabled && audioCacheService != null && playlist != null)
	    {
	    	String uri = getCurrentFileUrl();
			AudioItem t = playlist.getItem(trackIndex);
			// Only a remote episode not yet in the cache can be downloaded. Example: for a remote
			// file already cached, download and cancel are hidden and delete is shown.
			boolean canDownload = t != null ? t.isRemote() : false;
			if (canDownload)
			{
				if (audioCacheService != null)
					canDownload = !audioCacheService.isCached(uri);
			}
			if (downloadItem != null)
				downloadItem.setVisible(canDownload && canDownload(uri));
	    	if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
	    	if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFileUrl()));
	    }
	    else
	    {
	    	if (downloadItem != null)
	    		downloadItem.setVisible(false);
	    	if (cancelDownloadItem != null)
	    		cancelDownloadItem.setVisible(false);
	    	if (deleteItem != null)
	    		deleteItem.setVisible(false);
	    }
	    
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Writes the cache index to the same file name that selectCache chose on connect. When
		// unbound, a SAVE_CACHE intent asks the service to do it.
		if (audioCacheService != null)
			audioCacheService.saveCache("Podcast28567_cache.dat");
		else
		{
			Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", "Podcast28567_cache.dat");
			startService(intent);
		}

    	// The request flag is checked as well so that a bind still waiting for its callback is
    	// released too. Clearing both flags lets onStart bind again.
    	if (serviceBound || serviceBindRequested)
    	{
   			unbindService(audioServiceConnection);
   			serviceBound = false;
   			serviceBindRequested = false;
   			audioService = null;
    	}
    	if (cacheBound || cacheBindRequested)
    	{
   			unbindService(audioCacheServiceConnection);
   			cacheBound = false;
   			cacheBindRequested = false;
    		audioCacheService = null;
    	}
    	
		// Receivers are unregistered and nulled so that onStart registers fresh ones. Broadcasts
		// are not received while the activity is stopped.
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
		
		// Cached views are dropped so they are looked up again. With seekBar null, a pending
		// progressUpdater run stops rescheduling itself.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onStart() {
		// The activity is about to become visible.
		super.onStart();
		
		// Fetches the playlist from the manager only when none is held yet.
		if (playlist == null)
		{
			playlist = Podcast28567_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast28567_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{
			// Shows the restored or previously shown episode, or else the TRACK_INDEX from the
			// intent. An index of -1 shows nothing.
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}
		
		// Reloads the play mode so that a change made in preferences takes effect on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with a START intent carrying player type 2. The request flag stops a second bind
        // before onServiceConnected arrives.
        if (!serviceBound && !serviceBindRequested)
        {
        	serviceBindRequested = true;
        	Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Binds the cache service. Its connection callback selects this activity's cache file and
        // refreshes the cache status.
        if (!cacheBound && !cacheBindRequested)
        {
        	cacheBindRequested = true;
        	Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
		
	    // Registered for the five audio-service actions with the default category. The receivers
	    // are registered and removed in step with onStart and onStop.
	    if (audioServiceReceiver == null)
	    {
	    	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
	    }

	    if (fileDownloaderReceiver == null)
	    {
	    	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, intentFilter);
	    }

	    if (audioCacheServiceReceiver == null)
	    {
	    	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
	    	intentFilter.addAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				registerReceiver(audioCacheServiceReceiver, intentFilter);
	    }
	    
    	// onStop cleared audioService, so at this point this normally only finds the seek bar
    	// again. The connection callback calls it once more when the service arrives.
    	updateSeekBarUi();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Shows the cache state label for the uri. Nothing changes while the cache service is unbound.
	 */
	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
			setStatusText(audioCacheService.getType(uri));
	}
	
	/**
	 * Takes the service from the ServiceBinder's serviceRef. A null reference leaves the activity
	 * unbound without setting serviceBound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			if (audioService != null)
			{
	            serviceBound = true;
	            
		        updateSeekBarUi();
	            
				// Reconciles playlists. When the service's playlist is empty, this one is handed
				// over. When it is the same playlist, the service's instance is adopted so that
				// index and state are shared. When it differs and is idle, it is replaced. When it
				// differs and is preparing, playing or paused, it is left alone.
				if (playlist != null)
				{
					Playlist pl = audioService.getPlaylist();
					if (pl == null || pl.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else if (playlist.isSameAs(pl))
						playlist = pl;
					else if (pl.playbackState != AudioService.PlaybackState.Preparing && pl.playbackState != AudioService.PlaybackState.Playing && pl.playbackState != AudioService.PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// The menu is rebuilt so that go-to-track and the download options reflect the
					// now-bound service.
					supportInvalidateOptionsMenu();
					// When the service is paused on this episode, blinking stops so the PAUSED
					// status stays steadily visible.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
					{
						AudioItem p = playlist.getCurrentItem();
						if (p != null && p.matches(audioService.getCurrentItem()))
							stopBlinking();
					}
				}
				else
				{
					// With no playlist here, the service's playlist is adopted if its player type
					// is 2 and its className equals or is contained in this class name. The
					// service's current track is then shown.
					Playlist playsv = audioService.getPlaylist();
					if (playsv != null && playsv.size() > 0)
					{
						if (audioService.getPlayerType() == 2)
						{
							String className = Podcast28567_Episode.this.getClass().getName();
							if (className.equals(playsv.className) || className.contains(playsv.className))
							{
								playlist = playsv;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}
		
		// Only the service reference and the bound flag are cleared. serviceBindRequested keeps
		// its value, so onStart does not bind again until onStop resets it.
		public final void onServiceDisconnected(ComponentName name) {
			// This should only be called if the service crashes or is killed by Android, never if we unbind.
			serviceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// cacheBound is set even when the reference is null, and the rest of the callback then
			// does nothing.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null)
			{
				// Selects this activity's cache file, the same name that onStop saves to.
				audioCacheService.selectCache("Podcast28567_cache.dat");
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						updateCacheStatus(track.uri);
						// The stored resume position is shown only when the player is not on this
						// episode, because in that case the player supplies the live position.
						boolean isCurrent = audioService != null ? playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex : false;
						if (!isCurrent)
							showDownloadProgress(track.uri);
					}
					// Download menu items are refreshed now that cache states can be queried.
					updateDownloadMenuItems();
				}
			}
		}
		
		public final void onServiceDisconnected(ComponentName name) {
			// This should only be called if the service crashes or is killed by Android, never if we unbind.
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Each tick applies blinkVisible to the status text and then flips it, so the text alternates
	 * between visible and invisible. Ticks do nothing while statusText is null.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public final void run() {
			if (statusText != null)
			{
				if (blinkVisible)
					statusText.setVisibility(View.VISIBLE);
				else
					statusText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private boolean blinkVisible;
	
	/**
	 * Stops the timer and leaves the status text visible, whatever phase the blink was in.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
		if (statusText != null)
			statusText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Starts only when the status view is already known. Otherwise the call does nothing, so the
	 * status text should be set before blinking starts.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null && statusText != null)
		{
			blinkTimer.start();
			statusText.setVisibility(View.VISIBLE);
		}
	}
	
	// Updates the interface when the audio service broadcasts a response.
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * The state reaches the UI only when the broadcast is from player type 2, its current item
		 * matches the playlist's current item, and that index is the shown episode. Any other
		 * state broadcast resets the UI to not playing.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709825.broadcast.STATE_CHANGED".equals(action))
			{
				String newStateStr = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.CURRENT_ITEM");
				
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.matches(playlist.getCurrentItem()))
				{
					// valueOf needs a non-null state name that matches a PlaybackState constant,
					// otherwise it throws.
					updatePlayPauseButtons(AudioService.PlaybackState.valueOf(newStateStr) == AudioService.PlaybackState.Playing);
					if (AudioService.PlaybackState.valueOf(newStateStr) == AudioService.PlaybackState.Playing)
			    	{
			    		updateSeekBarUi();
			    		startBlinking();
	        			setStatusText(Podcast28567_Episode.this.resolveCacheState(Podcast28567_Episode.this.getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
			    	}
			    	else if (AudioService.PlaybackState.valueOf(newStateStr) == AudioService.PlaybackState.Paused)
			    	{
			    		stopBlinking();
			    		setStatusText(CacheItem.CacheState.PAUSED);
			    	}
			    	else if (AudioService.PlaybackState.valueOf(newStateStr) == AudioService.PlaybackState.Stopped)
			    	{
			    		resetSeekBar();
			    		startBlinking();
		    			setStatusText(Podcast28567_Episode.this.resolveCacheState(Podcast28567_Episode.this.getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
			    	}
			    	else if (AudioService.PlaybackState.valueOf(newStateStr) == AudioService.PlaybackState.Preparing)
			    	{
			    		startBlinking();
			    		if (playlist != null)
			    		{
			    			AudioItem t = playlist.getItem(trackIndex);
			    			if (t != null)
			    			{
			    				// Buffering is shown only for a remote episode that has no cached
			    				// copy. Local or cached files prepare without that message.
			    				boolean needsBuffering = t.isRemote();
			    				if (needsBuffering && audioCacheService != null)
			    					needsBuffering = !audioCacheService.isCached(t.uri);
			    				if (needsBuffering)
			    					setStatusMessage(getString(R.string.buffering));
			    			}
			    		}
			    	}
			    	// When playback starts, the go-to-track item is refreshed, since the current
			    	// index may now equal or differ from the shown one.
			    	if (AudioService.PlaybackState.valueOf(newStateStr) == AudioService.PlaybackState.Playing)
			    	{
			    		Podcast28567_Episode.this.updateGoToTrackItem();
			    	}
				}
				else
				{
					Podcast28567_Episode.this.resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev245803.app709825.broadcast.POSITION_CHANGED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
				// Positions arrive in milliseconds for a file uri. Only the shown episode updates
				// the seek bar, and the value is also stored as its resume position.
				if (isCurrentFile(uri))
				{
					int position = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null)
						audioCacheService.putInt(uri, position);
				}
			}
			else if ("com.mivorio.dev245803.app709825.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update for now-playing text changes.
			}
			else if ("com.mivorio.dev245803.app709825.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the player to its new track. showTrack ignores an index that has no
				// item.
				int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast28567_Episode.this.trackIndex)
					showTrack(trackIndex);
			}
			else if ("com.mivorio.dev245803.app709825.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the audio service is bound.
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    // Only progress for the shown episode's uri is displayed. An empty uri never matches.
		    if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.PROGRESS".equals(action))
		    {
		    	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
		    	{
		    		long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.PROGRESS_BYTES", 0);
		    		long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709825.extra.TOTAL_BYTES", 0);
		    		// With a known total, the status shows "x of y" and the bar is sized in
		    		// progress units. The bar hides once the converted progress reaches the
		    		// converted total. A total of 0 or less shows the byte count only.
		    		if (totalBytes > 0)
		    		{
		    			setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
		    			if (downloadProgressBar == null)
		    				downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		    			if (downloadProgressBar != null)
		    			{
		    				downloadProgressBar.setMax(TimeFormatter.toProgressValue(totalBytes));
		    				downloadProgressBar.setProgress(TimeFormatter.toProgressValue(progressBytes));
		    				downloadProgressBar.setVisibility(TimeFormatter.toProgressValue(progressBytes) < TimeFormatter.toProgressValue(totalBytes) ? View.VISIBLE : View.GONE);
		    			}
		    		}
		    		else
		    			setStatusMessage(TimeFormatter.formatByteSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
		    		// Menu visibility is refreshed on every progress tick. updateDownloadMenuItems
		    		// invalidates the menu only when something changed.
		    		updateDownloadMenuItems();
		    	}
		    }
		    else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED".equals(action))
			{
		    	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
		    	{
	    			setStatusText(CacheItem.CacheState.CANCELLED);
	    			if (downloadProgressBar == null)
	    				downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
	    			if (downloadProgressBar != null)
	    				downloadProgressBar.setVisibility(View.GONE);
		    		updateDownloadMenuItems();
		    	}
			}
		    else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR".equals(action))
		    {
		    	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
		    	{
		    		String message = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
		    		// The service's error text is shown when present, otherwise the generic ERROR
		    		// label.
		    		if (message != null && message.length() > 0)
		    			setStatusMessage(context.getString(R.string.error_message, message));
		    		else
		    			setStatusText(CacheItem.CacheState.ERROR);
			    	if (downloadProgressBar == null)
	    				downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
	    			if (downloadProgressBar != null)
	    				downloadProgressBar.setVisibility(View.GONE);
		    		updateDownloadMenuItems();
		    	}
		    }
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		    // Reacts only when the loaded cache file is this activity's file.
		    if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED".equals(action))
		    {
		    	String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
		    	if (fileName != null && fileName.equals("Podcast28567_cache.dat"))
		    		updateDownloadMenuItems();
		    }
		    else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING".equals(action))
		    {
		    	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
		    		updateDownloadMenuItems();
		    }
		    else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
		    	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
		    	{
			    	if (downloadProgressBar == null)
	    				downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
	    			if (downloadProgressBar != null)
	    				downloadProgressBar.setVisibility(View.GONE);
		    		updateDownloadMenuItems();
		    		boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
		    		if (autoPlay)
		    		{
		        		// The play intent carries the shown track index and player type 2, the
		        		// same extras that startPlayback uses.
		        		Intent iPlay = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, Podcast28567_Episode.this.getApplicationContext(), AudioService.class);

		    			Podcast28567_Episode.this.setStatusText(CacheItem.CacheState.PLAYING);
		        		if (audioCacheService != null && playlist != null)
		        		{
		        			// -1 means the audio service is not on this track, and then only the
		        			// state is updated, not the position.
		        			int seekPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
		        			if (seekPosition != -1)
		        				audioCacheService.putItem(fromUri, seekPosition, CacheItem.CacheState.PLAYING);
		        			else
		                		audioCacheService.putType(fromUri, CacheItem.CacheState.PLAYING);
		        		}
		                iPlay.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
		    			iPlay.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);

		    			// Started and, if needed, bound through startAudioService, the same path
		    			// that startPlayback uses.
		    			startAudioService(iPlay);
		    		}
		    		else
		    		{
		    			setStatusText(CacheItem.CacheState.DOWNLOADED);
		        		if (audioCacheService != null && playlist != null)
		        		{
		        			// Without a bound audio service the position is -1, so only the state
		        			// is stored and any saved resume position is kept.
		        			int seekPosition = audioService != null ? audioService.getPosition() : -1;
		        			if (seekPosition != -1)
		        				audioCacheService.putItem(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
		        			else
		        				audioCacheService.putType(fromUri, CacheItem.CacheState.DOWNLOADED);
		        		}
		    		}
		    	}
			}
		    else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED".equals(action))
			{
		    	// Shows a deleted message, then after 4500 ms restores the status from the player
		    	// state or the cache state. A toast confirms the deletion at once.
		    	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
		    	{
		    		setStatusMessage(context.getString(R.string.status_deleted));
		    		if (handler != null)
		    		{
		    			handler.postDelayed(new Runnable() {
							public final void run() {
								// Reset the status after the deleted message
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusText(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheItem.CacheState.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getType(getCurrentFileUrl()));
								}
								else if (audioCacheService != null)
									setStatusText(audioCacheService.getType(getCurrentFileUrl()));
								// The delayed run also refreshes the menu, so the delete option
								// disappears after the file is removed.
								updateDownloadMenuItems();
							}
		    			}, 4500);
		    		}
		    		Toast.makeText(Podcast28567_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
		    	}
			}
		    else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED".equals(action))
		    {
		    	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
		    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
		    	{
		    		setStatusText(CacheItem.CacheState.CANCELLED);
		    		updateDownloadMenuItems();
		    	}
		    }
		    else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR".equals(action))
		    {
		    	String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
		    	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()))
		    	{
		    		String message = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
		    		if (message != null && message.length() > 0)
		    			setStatusMessage(context.getString(R.string.error_message, message));
		    		else
		    			setStatusText(CacheItem.CacheState.ERROR);
		    		updateDownloadMenuItems();
		    	}
		    }
		    else if ("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		    {
		    	// Status changes arrive as a CacheState name. valueOf throws on a name that is not
		    	// a constant.
		    	String file = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILE");
		    	if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl()))
		    	{
		    		String statusStr = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.STATUS");
		    		if (statusStr != null)
		    		{
		    			CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusStr);
		    			Podcast28567_Episode.this.setStatusText(cacheState);
			    		updateDownloadMenuItems();
		    		}
		    	}
		    }
		}
	}

	/**
	 * The service references are set in the connection callbacks and cleared in onStop or on
	 * disconnect. Every use checks them for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * bound means the callback has arrived, and requested means bindService was called. onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	
	/**
	 * The listeners are kept as fields so that updatePlayPauseButtons can switch the buttons area
	 * between them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	    // Handle item selection
	    switch (item.getItemId()) {
	    	// Streams even when the preferred mode is download.
	    	case CONTEXT_MENU_STREAM:
	        	{
	        		startPlayback(PlayerType.STREAM);
	        		getActivityTitleForAnalytics();
	        	}
	    		break;
	    	case CONTEXT_MENU_CANCEL_DOWNLOAD:
	    		if (audioCacheService != null)
	    			audioCacheService.cancelDownload(getCurrentFileUrl());
	    		break;
	    	case CONTEXT_MENU_DOWNLOAD:
				if (audioCacheService != null)
					audioCacheService.startDownload(getCurrentFileUrl(), false, false);
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
					startService(intent);
				}
	    		break;
	    	case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
	    		// autoplay true makes the DOWNLOADED broadcast handler start playback once the
	    		// file is in the cache.
	    		if (audioCacheService != null)
	    			audioCacheService.startDownload(getCurrentFileUrl(), false, true);
				else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", true);
					startService(intent);
				}
				getActivityTitleForAnalytics();
	    		break;
	    	case CONTEXT_MENU_PLAY:
				{
	        		// Plays with the mode from preferences, which for a remote uncached file may
	        		// queue a download instead of streaming.
	        		startPlayback(playbackMode);
	        		getActivityTitleForAnalytics();
				}
	    		break;
	    	case CONTEXT_MENU_PAUSE:
				// Pause is sent only when the player is on this playlist and this track.
				if (isCurrentTrackPlaying())
	    			pausePlayback();
	    		break;
	    	case CONTEXT_MENU_STOP:
	    		if (isPlaylistPlaying())
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
			    	startService(intent);
				}
	    		break;
	    	case CONTEXT_MENU_REWIND:
	        	// Same steps as the Rewind option in onOptionsItemSelected.
	        	if (isPlaylistPlaying())
	        	{
	        		audioService.seekTo(0);
	        		if (audioCacheService != null && playlist != null)
	        		{
	        			AudioItem p = playlist.getCurrentItem();
	        			if (p != null)
	        				audioCacheService.putInt(p.uri, 0);
	        		}
	        		if (getSeekBar() != null && isCurrentTrackPlaying())
	        		{
	        			getSeekBar().setProgress(0);
	        			setCurrentTime("0:00");
	        		}
	        	}
	    		break;
	    	case CONTEXT_MENU_DELETE:
	    		if (audioCacheService != null)
	    			audioCacheService.deleteCachedFile(getCurrentFileUrl());
	    		else
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709825.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}
	    		break;
	        default:
	        	// Unknown ids go to the superclass. Every handled id returns true.
	        	return super.onContextItemSelected(item);
	    }
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
        // Finishes the activity before running the default back handling.
        finish();
        super.onBackPressed();
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28567_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether a parent screen is reachable, passing "material".
		return parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from a string-array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected void setContentView()
	{
		// The layout must hold the views looked up by id throughout this class. Missing views are
		// tolerated through null checks.
		setContentView(R.layout.audio_episode_main);
	}
	
	private final class PlayClickListener implements View.OnClickListener
	{
		public final void onClick(View view) {
        	// Uses playbackMode, which onStart reloads from preferences.
        	startPlayback(playbackMode);
    		getActivityTitleForAnalytics();
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener
	{
		public final void onClick(View view) {
			pausePlayback();
		}
	}
	
	/**
	 * True when the player holds this playlist and its current index is the shown episode. It does
	 * not mean audio is playing, so it is true while paused or stopped too.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	private void pausePlayback()
	{
		// The PAUSED state is written to the cache first so that cache-based status reads agree
		// before the service reacts to the PAUSE intent.
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
		{
			if (audioCacheService != null)
				audioCacheService.putType(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
			
			Intent i = new Intent("com.mivorio.dev245803.app709825.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
    		startService(i);
		}
	}
    
	private void startPlayback(PlayerType playerType)
	{
	    Intent iPlay;
	    
	    // Nothing happens without a playlist or with an index that the playlist rejects.
	    if (playlist != null && playlist.isValidIndex(trackIndex))
	    {
			if (audioService != null)
			{
				// When bound, the service gets this playlist, player type 2 and cache use before
				// the play intent arrives, so it plays this playlist's track.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setUseCache(true);
			}
	    	
	    	AudioItem t = playlist.getItem(trackIndex);
	    	if (t != null)
	    	{
	    		// Local files and assets play directly from the seek bar position. That position
	    		// is also stored as the resume point.
	    		if (t.isLocal() || t.isAsset())
	    		{
	    			iPlay = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
		               
		            iPlay.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
					iPlay.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					iPlay.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
						audioCacheService.putInt(t.uri, seekTo);
					setStatusText(CacheItem.CacheState.PLAYING);
		            
	    			startAudioService(iPlay);
	    		}
	    		else if (!t.type.isLiveStream() && t.isRemote())
	    		{
	    			if (audioCacheService != null)
	    			{
	    				if (audioCacheService.isCached(t.uri))
	    				{
	    					iPlay = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
			               
		    		        iPlay.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
		    				iPlay.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
				        	int seekTo = getSeekPosition();
				        	iPlay.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
				        	audioCacheService.putInt(t.uri, seekTo);
		    				// The label is STREAMING if the service is already streaming this same
		    				// file. Otherwise it is PLAYING.
		    				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
		    					setStatusText(CacheItem.CacheState.STREAMING);
		    				else
		    					setStatusText(CacheItem.CacheState.PLAYING);
	    					startAudioService(iPlay);
	    				}
	    				else if (playerType == PlayerType.STREAM)
	    				{
	    					iPlay = new Intent("com.mivorio.dev245803.app709825.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
	                
		    				iPlay.putExtra("com.mivorio.dev245803.app709825.extra.TRACK_INDEX", trackIndex);
		    				iPlay.putExtra("com.mivorio.dev245803.app709825.extra.PLAYER_TYPE", 2);
				        	int seekTo = getSeekPosition();
				        	iPlay.putExtra("com.mivorio.dev245803.app709825.extra.SEEK_TO", seekTo);
				        	audioCacheService.putInt(t.uri, seekTo);
				        	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
	    						setStatusText(CacheItem.CacheState.PLAYING);
	    	    			else
	    	    				setStatusText(CacheItem.CacheState.STREAMING);
		    				startAudioService(iPlay);
				        }
				        else if (canDownload(t.uri))
				        {
				        	// Queue download
	    					String uri = t.uri;
				            if (uri != null && uri.length() > 0)
				            {
				        		if (NetworkPolicy.isExternalStorageAvailable())
				        		{
						        	// The seek position is stored before queuing so that autoplay
						        	// after the download can resume there.
						        	audioCacheService.putInt(t.uri, getSeekPosition());
						        	// startDownload returns false when the download could not
						        	// start, and a toast reports it.
						        	if (!audioCacheService.startDownload(uri, false, true))
						        		Toast.makeText(Podcast28567_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					        	}
					        	else
					        		Toast.makeText(Podcast28567_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				            }
				        }
	    			}
	    			else
	    			{
	    				// Remote playback needs the cache service in every mode, so an unbound
	    				// cache only shows this toast.
	    				Toast.makeText(Podcast28567_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	    			}
	    		}
	    	}
	    }
	}
	
	/**
	 * The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGoToTrackItem()
	{
		if (goToTrackItem != null)
		{
			boolean isVisible = goToTrackItem.isVisible();
			// Visible when the player holds this playlist and is on a different track than the one
			// shown. Example: player on index 2 and shown index 5 gives visible.
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (isVisible != shouldBeVisible)
			{
				goToTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * "" when there is no playlist or no item at trackIndex. Every uri comparison first rejects
	 * empty uris, so "" never matches a broadcast.
	 */
	private String getCurrentFileUrl()
	{
		AudioItem t = playlist != null ? playlist.getItem(trackIndex) : null;
		return t != null ? t.uri : "";
	}
	
	/**
	 * Exactly one of play and pause is visible. A click anywhere on the buttons area runs the
	 * action of the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Seek bar progress is in milliseconds, because its max is set to the duration in ms. Without
	 * a seek bar the result is 0, so playback starts from the beginning.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	private void startAudioService(Intent iPlay)
	{
        // The PLAY intent is started and, when not yet bound, the same intent is also used to
        // bind. When bound, the seek bar is refreshed at once. Otherwise the connection callback
        // does it.
        startService(iPlay);
        
        if (!serviceBound)
        {
        	serviceBindRequested = true;
			bindService(iPlay, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        	updateSeekBarUi();
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING. False when the cache service is unbound.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		boolean canDownload = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheState cs = audioCacheService.getType(uri);
			if (cs == CacheItem.CacheState.QUEUED || cs == CacheItem.CacheState.DOWNLOADING)
				canDownload = true;
		}
		return canDownload;
	}
	
	/**
	 * False when unbound. Otherwise false only for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
	 * NONE, STREAMING, PAUSED and the other states allow a download.
	 */
	private boolean canDownload(String uri)
	{
		boolean canDownload = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheState cs = audioCacheService.getType(uri);
			if (cs == CacheItem.CacheState.QUEUED || cs == CacheItem.CacheState.DOWNLOADING || cs == CacheItem.CacheState.DOWNLOADED
					|| cs == CacheItem.CacheState.PLAYING)
				canDownload = false;
			else
				canDownload = true;
		}
		return canDownload;
	}
	
	/**
	 * Computes visibility as onPrepareOptionsMenu does and invalidates the menu only if some item
	 * changed. Without a cache service or a playlist, all three items are hidden.
	 */
	private void updateDownloadMenuItems()
	{
		if (audioCacheService != null && playlist != null)
		{
			String uri = getCurrentFileUrl();
			AudioItem t = playlist.getItem(this.trackIndex);
			boolean canDownload = t != null ? t.isRemote() : false;
			if (canDownload)
			{
				if (audioCacheService != null)
					canDownload = !audioCacheService.isCached(uri);
			}
			boolean menuChanged = false;
			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = canDownload && canDownload(uri);
				if (isVisible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				// Cancel is shown here only while the state is DOWNLOADING.
				boolean shouldBeVisible = canDownload && audioCacheService != null && audioCacheService.getType(uri) == CacheItem.CacheState.DOWNLOADING;
				if (isVisible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = audioCacheService.isCached(getCurrentFileUrl());
				if (isVisible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
			if (menuChanged)
				supportInvalidateOptionsMenu();
		}
		else
		{
			boolean menuChanged = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
			if (menuChanged)
				supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The view is looked up once and then cached. It is not cleared in onStop.
	 */
	private void setTotalTime(String value)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(value);
	}

	private void setStatusText(CacheItem.CacheState cacheState)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			// STOPPED and READY display as empty text. Every other state shows its label.
			if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(cacheState.getLabel(this));
		}
	}
	
	/**
	 * Free text such as byte progress, buffering or error messages replaces the state label.
	 */
	private void setStatusMessage(String msg)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(msg);
	}

	private void setCurrentTime(String value)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(value);
	}

	/**
	 * Also clears the current-time text when the seek bar is missing.
	 */
	private void resetSeekBar()
	{
		if (getSeekBar() != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void showTrack(int trackIndex)
	{
		// An index with no item leaves the screen and trackIndex unchanged.
		if (playlist != null)
		{
			AudioItem t = playlist.getItem(trackIndex);
			if (t != null)
			{
				this.trackIndex = trackIndex;
				
				String title = t.title;
				String description = t.description;
				String dateStr;
				// A parsable date is shown relative to now at minute resolution, for example "2
				// days ago". An unparsable date is shown raw, and a missing date hides the view.
				if (t.date != null && t.date.length() > 0)
				{
					Date trackDate = DateParser.parse(t.date);
					Date now = new Date();
					if (trackDate != null)
						dateStr = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						dateStr = t.date;
				}
				else
					dateStr = "";
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);
				TextView trackText = (TextView)findViewById(R.id.track_text);
		        if (trackIndex != -1 && playlist != null)
		        {
		        	// The position is shown 1-based. Example: index 0 in a playlist of 12 gives
		        	// x_of_y with 1 and 12.
		        	String trackDisplay = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		        	if (trackText != null)
		        	{
		        		trackText.setText(trackDisplay);
		        		trackText.setVisibility(View.VISIBLE);
		        	}
		        }
		        else
		        {
		        	if (trackText != null)
		        		trackText.setVisibility(View.GONE);
		        }
		        TextView dateText = (TextView)findViewById(R.id.date_text);
		        if (dateStr != null && dateStr.length() > 0)
		        {
		        	if (dateText != null)
		        	{
		        		dateText.setText(dateStr);
		        		dateText.setVisibility(View.VISIBLE);
		        	}
		        }
		        else if (dateText != null)
		        	dateText.setVisibility(View.GONE);
		        TextView descTxt = (TextView)findViewById(R.id.description_text);
		        if (descTxt != null)
		        {
			        // A null description shows the no_description placeholder text.
			        if (description != null)
			        {
			        	descTxt.setText(description);
			        }
			        else
			        	descTxt.setText(getString(R.string.no_description));
		        }
		        
		        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		        View artistLine = findViewById(R.id.artist_line);
		        TextView artistTxt = (TextView)findViewById(R.id.artist_text);
		        // The artist heading, line and text are shown only for a non-empty artist and
		        // hidden together otherwise.
		        String artistText = t.artist != null ? t.artist : "";
		        if (artistText.length() > 0)
		        {
	        		if (artistHeading != null)
		        		artistHeading.setVisibility(View.VISIBLE);
	        		if (artistLine != null)
		        		artistLine.setVisibility(View.VISIBLE);
		        	if (artistTxt != null)
		        	{
			        	artistTxt.setText(artistText);
			        	artistTxt.setVisibility(View.VISIBLE);
		        	}
		        }
		        else
		        {
			        if (artistHeading != null)
		        		artistHeading.setVisibility(View.GONE);
			        if (artistLine != null)
		        		artistLine.setVisibility(View.GONE);
			        if (artistTxt != null)
			        	artistTxt.setVisibility(View.GONE);
		        }
		        
		        // Shows the cache label and the stored resume position for the episode.
		        updateCacheStatus(t.uri);
		        showDownloadProgress(t.uri);
		        
				// Set meta data length
		        if (t.duration > 0)
		        {
		        	setTotalTime(TimeFormatter.formatSeconds(t.duration));
		        	if (getSeekBar() != null)
		        		seekBar.setMax(t.duration * 1000);
		        }
		        
		        updateGoToTrackItem();
		        updateDownloadMenuItems();
		        
				// Buttons and status follow the service's overall playback state, without checking
				// that the service is on this track.
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBarUi();
						startBlinking();
	        			setStatusText(Podcast28567_Episode.this.resolveCacheState(Podcast28567_Episode.this.getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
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
	        			setStatusText(Podcast28567_Episode.this.resolveCacheState(Podcast28567_Episode.this.getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					}
			    	else if (playbackState == AudioService.PlaybackState.Preparing)
			    	{
			    		startBlinking();

			    		if (playlist != null)
			    		{
			    			AudioItem t2 = playlist.getItem(trackIndex);
			    			if (t2 != null)
			    			{
			    				boolean needsBuffering = t2.isRemote();
			    				if (needsBuffering && audioCacheService != null)
			    					needsBuffering = !audioCacheService.isCached(t2.uri);
			    				if (needsBuffering)
			    					setStatusMessage(getString(R.string.buffering));
			    			}
			    		}
			    	}
				}
				
				String analyticsTitle = getActivityTitleForAnalytics();
				String analyticsType = "Podcast" + " (" + AnalyticsIds.getName(this, analyticsId) + ")";
			}
		}
	}
	
	/**
	 * True when the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean isCurrentFile(String uri)
	{
		// Empty or null uris never match, so broadcasts without a file are ignored.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl());
	}

	private void showDownloadProgress(String uri)
	{
		if (audioCacheService != null)
        {
        	// Reads the int stored for the uri, which is the resume position in ms written by
        	// putInt, and shows it when positive. Zero or negative leaves the seek bar unchanged.
        	int bytes = audioCacheService.getInt(uri);
        	if (bytes > 0)
        	{
        		if (getSeekBar() != null)
        		{
	        		seekBar.setProgress(bytes);
	        		setCurrentTime(TimeFormatter.formatMillis(bytes));
        		}
        	}
        }
	}
	
	/**
	 * While the player is playing, it reposts itself every 1000 ms on the seek bar. It stops once
	 * the player pauses or stops, or once seekBar or audioService becomes null.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
        	if (seekBar != null && audioService != null)
        	{
        		if (audioService.isPlaying() || audioService.isPaused())
        		{
		    		boolean isAudioServicePlaylistLoaded = playlist != null && playlist.isSameAs(audioService.getPlaylist());
		    		boolean isCurrentTrack = isAudioServicePlaylistLoaded && audioService.currentTrackIndex == trackIndex;
		    		if (isCurrentTrack)
		    		{
		    			int progress = audioService.getPosition();
		    			// A position of 0 or less is shown as "0:00".
		    			if (progress > 0)
		    			{
			        		seekBar.setProgress(progress);
			        		setCurrentTime(TimeFormatter.formatMillis(progress));
		    			}
		    			else
		    			{
		    				seekBar.setProgress(0);
		        			setCurrentTime("0:00");
		    			}
		    		}
	        		if (audioService.isPlaying())
	        			seekBar.postDelayed(progressUpdater, 1000);
        		}
        	}
        }
    };
	
	private void updateSeekBarUi()
	{
		// The seek bar is always looked up again, which replaces any reference dropped in onStop.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
        	boolean isAudioServicePlaylistLoaded = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isCurrentTrack = isAudioServicePlaylistLoaded && audioService.currentTrackIndex == trackIndex;
        	// A prepared player on this track supplies duration and position directly. Otherwise
        	// the stored resume position is shown.
        	if (audioService.isPrepared() && isCurrentTrack)
        	{
	    		seekBar.setMax(audioService.getDuration());
	    		int progress = audioService.getPosition();
				if (progress > 0)
				{
	    			seekBar.setProgress(progress);
	        		setCurrentTime(TimeFormatter.formatMillis(progress));
				}
				else
				{
					seekBar.setProgress(0);
	    			setCurrentTime("0:00");
				}
	    		
	    		int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(TimeFormatter.formatMillis(duration));
				else
					setTotalTime("0:00");
				
				// Only a playing track starts the one-second updater. Paused playback gets this
				// single refresh.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
        	}
        	else
        	{
        		AudioItem t = playlist != null ? playlist.getItem(trackIndex) : null;
            	if (audioCacheService != null && t != null)
            	{
	            	int bytes = audioCacheService.getInt(t.uri);
	            	if (bytes > 0)
	            	{
	            		seekBar.setProgress(bytes);
	            		setCurrentTime(TimeFormatter.formatMillis(bytes));
	            	}
	            	else
	            	{
	            		seekBar.setProgress(0);
	            		setCurrentTime("0:00");
	            	}
            	}
            	else
            	{
            		// With no cache service or no item, the bar is reset but the time text is left
            		// as it was.
            		seekBar.setProgress(0);
            	}
        	}
        	// The listener is installed again on each call. A user drag seeks the player only when
        	// it is on this track, but it always stores the position so that the next play starts
        	// there.
        	seekBar.setOnSeekBarChangeListener(
	            new SeekBar.OnSeekBarChangeListener()
	            {
	            	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	            	{
	            		if (fromUser && audioService != null)
	            		{
        		            boolean isAudioServicePlaylistLoaded = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        			        boolean isCurrentTrack = isAudioServicePlaylistLoaded && audioService.currentTrackIndex == trackIndex;
			            	if (isCurrentTrack)
			            		audioService.seekTo(progress);
		            		setCurrentTime(TimeFormatter.formatMillis(progress));
        		            if (audioCacheService != null)
        		            	audioCacheService.putInt(Podcast28567_Episode.this.getCurrentFileUrl(), progress);
	            		}
	            	}
	
	            	public void onStartTrackingTouch(SeekBar seekBar)
	            	{
	            	}
	
	            	public void onStopTrackingTouch(SeekBar seekBar)
	            	{
	            	}
            	}
       		);
        	// The pause button shows only when the player is playing this exact track.
        	updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
	}

}
