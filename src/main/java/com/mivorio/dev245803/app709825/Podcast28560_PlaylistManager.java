package com.mivorio.dev245803.app709825;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlist loading, expanding and saving.
 * This is managed via actions.
 */
public class Podcast28560_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and all of them read or write these fields.
     */
    private volatile PlaylistStatus         status;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean                cancelled;

    public Podcast28560_PlaylistManager()
    {
        super("Podcast28560_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    // the last playlist that was successfully loaded or expanded
    private static Playlist lastPlaylist;

    //--------------------------------------
    // Helper methods
    //--------------------------------------

    static Playlist getLastPlaylist()
    {
        // Null until a load or expand succeeds or setLastPlaylist is called. It is static, so it
        // is shared by every instance and outlives a destroyed service.
        return lastPlaylist;
    }

    /**
     * Helper method for loading a playlist
     * 
     * @param filename       the filename to load
     * @param maxAgeMillisecs the maximum age of the file in milliseconds; zero or less means no limit
     * @return the Playlist, or null if it is stale or could not be loaded
     */
    private Playlist loadPlaylist(String filename,
        long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // Kept in the field rather than a local so that a CANCEL in onStartCommand, or onDestroy,
        // can mark this read cancelled while it runs.
        playlistStore = new Playlist.PlaylistLoader();
        
        if (playlistStore != null)
        {
            try
            { 
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                
                // A cancelled read that throws nothing leaves the status as the caller set it and
                // returns null; a failed one sets ERROR_LOADING and returns null.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // Example: a file written 3,600,000 ms ago with a limit of 86,400,000 is
                    // FRESH. A timestamp in the future gives a negative age, which is STALE unless
                    // there is no limit.
                    long fileAgeMillisce = now - playlistStore.lastModified;
                    
                    if (maxAgeMillisecs <= 0 || (fileAgeMillisce >= 0 &&
                        fileAgeMillisce <= maxAgeMillisecs))
                    {
                        playlist = playlistStore.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                    else
                        updateStatus(PlaylistStatus.STALE);
                }
                else if (playlistStore.hasFailed())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch(FileNotFoundException e )
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace( );
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;  // null if stale, or error unserializing
    }


    /**
     * Gets the status of the playlist manager
     * 
     * @param contextWrapper the context wrapper
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is kept in preferences so the static checks can read it without a service
        // instance. The stored name must match a PlaylistStatus constant, or valueOf throws.
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name() ));
        return status;
    }

    /**
     * Sets the last playlist in memory.
     * 
     * @param playlist the playlist
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * Helper method to save a playlist
     * 
     * @param playlist the playlist
     * @param filename the save filename
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null or empty input never reaches storage. It fails at once with an error broadcast that
        // carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Replacing the loader with a saving one while status is SAVING keeps onDestroy from
        // cancelling this write.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        
        if (playlistStore != null)
        {
            try
            {
                playlistStore.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);        
                
                // notify the world
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME",      filename);
                sendBroadcast(broadcastIntent);                
                // Returns so that a successful save skips the error tail below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();            
            }
        }
        
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the playlist manager state
     * 
     * @param state the state
     */
    private void updateStatus( PlaylistStatus state )
    {
        // The field is set first because broadcastError and onDestroy read it. commit is
        // synchronous, so readStatus sees the new value as soon as this returns.
        status = state;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", state.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error, along with the current status.
     * 
     * @param filename   the filename if this is a load or save error; can be null
     * @param playlistId the playlist id if this is an expand error. Can be null if attempting to expand
     *   a playlist that wasn't loaded    
     */
    private void broadcastError(String filename, String playlistId )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field, so callers must call updateStatus before broadcastError.
        broadcastIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS",      status.name());
        if ( filename != null )
            broadcastIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME", filename);
        if ( playlistId != null )
            broadcastIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(broadcastIntent);
    }

    //--------------------------------------
    // Static methods for checking state
    //--------------------------------------
    /**
     * Gets whether or not the playlist manager is expanding a playlist
     * 
     * @param contextWrapper the context wrapper
     * @return true if it is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.EXPANDING;
    }
        
    /**
     * Gets whether or not the playlist manager is loading or expanding
     * 
     * @param contextWrapper the context wrapper
     * @return true if the playlist manager is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }


    /**
     * Gets whether or not the playlist manager is saving or expanding a playlist
     * 
     * @param contextWrapper the context wrapper
     * @return true if the playlist manager is saving or expanding the playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus state = readStatus(contextWrapper);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    //--------------------------------------
    // Service methods
    //--------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Cancels any pending loading or expanding.
     */
    @Override
    public void onDestroy()
    {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING && 
            playlistStore != null &&
            (playlistStore.isPending() || playlistStore.isRunning()))
           playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;

        // The expander is cancelled whatever the status; only the loader is spared while saving.
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager.action.LOAD".equals(action))
            {
                // Set before any validation so that isLoadingOrExpanding reports true for the
                // whole request.
                updateStatus(PlaylistStatus.LOADING); 
                final String filename  = intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME");
                // Default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before
                // widening. Pass zero or less for no age limit.
                final long   maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000); // 24 hours is default
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);                    
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over a result: a playlist read before the cancel is dropped
                // and lastPlaylist is left unchanged.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        // notify the world
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so receivers that call getLastPlaylist see the
                        // new playlist.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME",      filename);
                        sendBroadcast(broadcastIntent);
                    }                                       
                }
                else
                {
                    // notify the world
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.STATUS",      status.name());
                    broadcastIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME",      filename);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager.action.EXPAND".equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on the playlist already in memory, so a LOAD or
                // setLastPlaylist must come first.
                final Playlist sourcePlaylist = lastPlaylist;
                if (sourcePlaylist == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING); 
                    broadcastError(null, null);
                    return;
                }
                
                final String playlistId = sourcePlaylist.id;               
                // All four array ids are needed. The default of 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int fileResId = intent.getIntExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titleResId = intent.getIntExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descResId  = intent.getIntExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typeResId  = intent.getIntExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);                

                final String filename  = intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so with SAVE_AFTER_EXPANDING set it reaches
                // savePlaylist and ends as ERROR_SAVING.
                final boolean saveToFilenameUponSuccess = !"".equals(filename) &&
                    intent.getBooleanExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist = null;
                if (!cancelled)
                {
                    if (sourcePlaylist != null)
                    {                        
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            playlistExpander.className = sourcePlaylist.className;

                            if (playlistExpander != null)
                            {                                
                                String[] files        = resources.getStringArray(fileResId);
                                String[] titles       = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes   = resources.getStringArray(typeResId);
                                playlistExpander.author           = sourcePlaylist.author;
                                playlistExpander.description           = sourcePlaylist.description;
                                playlistExpander.imageUrl      = sourcePlaylist.imageUrl;
                                playlistExpander.link        = sourcePlaylist.link;
                                // The expander is in the field while expand runs so that CANCEL
                                // can stop it from the main thread.
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build(); 
                            }
                        }
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Checked after expanding, so a cancel during expand discards any result and
                // lastPlaylist stays the source playlist.
                if ((playlistExpander != null && playlistExpander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);                    
                    broadcastError(null, playlistId);             
                }
                else if (newPlaylist != null)
                {
                    // notify the world
                    updateStatus(PlaylistStatus.EXPANDED);
                    // broadcast the expansion first, then save if requested
                    if ( newPlaylist != null )
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the source, so a later SAVE or EXPAND uses the expanded
                        // playlist.
                        lastPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or ERROR.
                    if (saveToFilenameUponSuccess)
                        savePlaylist(newPlaylist, filename);

                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);  
                    broadcastError(null, playlistId);
                }                                
            }
            else if ("com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app709825.PlaylistManager.extra.FILENAME");
                savePlaylist(lastPlaylist, filename);
            }
            else if ("com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }       
        }
    }
    
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // the worker is busy. The queued CANCEL itself does nothing in onHandleIntent.
        if (intent != null &&
            "com.mivorio.dev245803.app709825.Podcast28560.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Never reset to false, so every later LOAD or EXPAND on this instance reports itself
            // cancelled.
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
