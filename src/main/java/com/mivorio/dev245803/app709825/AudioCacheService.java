/*
 * Keeps an index of audio URLs with their download state and cached file path, and runs the work
 * that fills it, as an Android service that callers either bind to or drive with start intents.
 * CacheIndex calls are forwarded to an in-memory AudioCacheMap. Downloads, index saves and index
 * loads are handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services through
 * startService, and their outcomes come back as broadcasts handled by three inner receivers
 * registered in onCreate. The receivers update item states, and each state change is relayed both
 * as a STATUS_CHANGE broadcast and to the single external listener. Switching to another index
 * file is done in order: the current index is saved first, and the requested one is loaded only
 * after the saver reports back.
 */
package com.mivorio.dev245803.app709825;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheIndex itself so a bound caller can use the service as the index. The forwarding
 * methods check cache for null, which is its value after onDestroy, and return a neutral fallback
 * in that case.
 */
public class AudioCacheService extends Service implements CacheIndex {

    ///// members ////////////////////////////////////////////////////////////////

    private String loadedFileName = "";
    /**
     * Name of an index file waiting to be loaded until the save of the current one reports back;
     * empty means no switch is waiting.
     */
    private String pendingFileName = "";
    /**
     * Replaced as a whole when the loader delivers a map, and set to null in onDestroy, so a
     * reference obtained earlier may point to a map no longer in use.
     */
    private CacheIndex cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Only one external listener is kept; addListener overwrites it, and passing null stops the
     * relaying.
     */
    private Listener listener;

    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the index file whose load is in flight; a second loadCache for the same name is
     * dropped until a loader reply clears this to empty.
     */
    private String loadingFileName;

    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the index file whose save is in flight, used like loadingFileName to drop duplicate
     * saves and to match saver replies.
     */
    private String savingFileName;

    private FileDownloaderReceiver downloaderReceiver;



    ///// public api /////////////////////////////////////////////////////////////

    @Override
    public final CacheItem getItem(String audioUrl) {
        if (cache != null) {
            return cache.getItem(audioUrl);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getLastKey() {
        if (cache != null) {
            return cache.getLastKey();
        }
        return "";
    }

    @Override
    public final void addListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void putInt(String audioUrl, int value) {
        if (cache != null) {
            cache.putInt(audioUrl, value);
        }
    }

    @Override
    public final void putItem(String audioUrl, int value, CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.putItem(audioUrl, value, cacheState);
        }
    }

    @Override
    public final void putType(String audioUrl, CacheItem.CacheState cacheState) {
        if (cache != null) {
            cache.putType(audioUrl, cacheState);
        }
    }

    @Override
    public final void putString(String audioUrl, String value) {
        if (cache != null) {
            cache.putString(audioUrl, value);
        }
    }

    @Override
    public final void putBoolean(String audioUrl, boolean value) {
        if (cache != null) {
            cache.putBoolean(audioUrl, value);
        }
    }

    /**
     * Returns true once a request is served from disk or handed to the downloader, not when the
     * file has arrived. It returns false for a null or empty URL, a destroyed service, or
     * unavailable external storage. Completion is reported later through FileDownloaderReceiver.
     */
    public final boolean startDownload(String audioUrl, boolean overwrite, boolean autoplay) {
        if (cache != null && audioUrl != null && audioUrl.length() > 0) {
            // Unless overwrite is requested, an item already marked cached whose recorded file
            // still exists is served from disk; if the file has vanished, control falls through to
            // a fresh download.
            if (!overwrite && cache.isCached(audioUrl)) {
                String toPath = cache.getString(audioUrl);
                File file = new File(toPath);
                if (file.exists()) {
                    // Marks the item READY and announces ALREADY_IN_CACHE with the stored path and
                    // autoplay flag, so listeners can play the file without waiting for a
                    // download.
                    cache.putType(audioUrl, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioUrl);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.TO_PATH", toPath);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);

                    return true;
                }
            }

            // Queuing needs external storage; without it the item is left untouched and false is
            // returned.
            if (NetworkPolicy.isExternalStorageAvailable()) {
                cache.putType(audioUrl, CacheItem.CacheState.QUEUED);

                // The value from getLastKey is used as a directory path and created with its
                // parents before the download target inside it is chosen.
                File file = new File(cache.getLastKey());
                file.mkdirs();

                String toPath = cache.getPath(audioUrl);
                // The target path is stored as the item's string so the cached fast path,
                // deleteCachedFile and later lookups all resolve the same file.
                cache.putString(audioUrl, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioUrl);
                intent.putExtra("com.mivorio.dev245803.app709825.extra.TO_PATH", cache.getString(audioUrl));
                intent.putExtra("com.mivorio.dev245803.app709825.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", autoplay);
                // The downloader is always told not to overwrite; the caller's overwrite flag only
                // decides whether the cached fast path above is skipped.
                intent.putExtra("com.mivorio.dev245803.app709825.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev245803.app709825.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);

                return true;
            }
        }
        return false;
    }

    /**
     * Sends a CANCEL request to FileDownloader only when the item is in the DOWNLOADING state; for
     * any other state, or a null or empty URL, nothing happens. The outcome arrives later as a
     * CANCELLED broadcast handled in FileDownloaderReceiver.
     */
    public final void cancelDownload(String audioUrl) {
        if (cache != null && audioUrl != null && audioUrl.length() > 0) {
            CacheItem.CacheState itemState = cache.getType(audioUrl);
            if (itemState != CacheItem.CacheState.QUEUED) {
                if (itemState == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev245803.app709825.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioUrl);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Takes the URL key of an item, not a file name; the file path comes from the item's stored
     * string. Returns true whenever the key is marked cached, even if the path is empty or the
     * deletion is still running, so true means accepted rather than done.
     */
    public final boolean deleteCachedFile(final String fileName) {
        // Deletion is also gated on NetworkPolicy.isExternalStorageAvailable(); when that is false
        // nothing is touched and false is returned.
        if (cache != null && fileName != null && fileName.length() > 0 && NetworkPolicy.isExternalStorageAvailable()) {
            if (cache.isCached(fileName)) {
                final String path = cache.getString(fileName);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // FileDeleteTask reports back through the callback. On success the cached
                        // flag is cleared, the state is reset to READY and a DELETED broadcast is
                        // sent; on failure an ERROR broadcast carries the formatted message with
                        // the path.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    cache.putBoolean(fileName, false);
                                    cache.putType(fileName, CacheItem.CacheState.READY);
                                    broadcastFileDeleted(fileName, path);
                                } else {
                                    String errorMessage = getString(R.string.unable_to_delete_file, path);
                                    broadcastError(fileName, errorMessage);
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // The file is already gone, so only the index is reset; no DELETED
                        // broadcast is sent in this case.
                        cache.putBoolean(fileName, false);
                        cache.putType(fileName, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean contains(String audioUrl) {
        if (cache != null) {
            return cache.contains(audioUrl);
        }
        return false;
    }

    @Override
    public final boolean isCached(String audioUrl) {
        if (cache != null) {
            return cache.isCached(audioUrl);
        }
        return false;
    }

    @Override
    public final boolean getBoolean(String audioUrl) {
        // Answers with the cached flag through isCached rather than forwarding getBoolean to the
        // map.
        return isCached(audioUrl);
    }

    @Override
    public final int getInt(String audioUrl) {
        if (cache != null) {
            return cache.getInt(audioUrl);
        }
        return -1;
    }

    @Override
    public final CacheItem.CacheState getType(String audioUrl) {
        if (cache != null) {
            return cache.getType(audioUrl);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getString(String audioUrl) {
        if (cache != null) {
            return cache.getString(audioUrl);
        }
        return "";
    }

    @Override
    public final String getName(String audioUrl) {
        if (cache != null) {
            return cache.getName(audioUrl);
        }
        return "";
    }

    @Override
    public final String getPath(String audioUrl) {
        if (cache != null) {
            return cache.getPath(audioUrl);
        }
        return "";
    }

    /**
     * Starts a load directly when no index is loaded yet. Otherwise a different name triggers a
     * save-then-load switch, and the same name clears any switch still waiting. Example: with
     * a.dat loaded, selecting b.dat sets pending to b.dat and saves a.dat; if a.dat is selected
     * again before the saver replies, pending is cleared and the save finishes without loading
     * anything. An empty name is ignored.
     */
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
                return;
            }
            if (!fileName.equals(loadedFileName)) {
                // save the current cache first; the pending one is loaded once saving finishes
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }


    ///// private api ////////////////////////////////////////////////////////////

    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // A save of the same file already in flight makes this call a no-op until the saver
            // replies and savingFileName is cleared.
            if (fileName.equals(savingFileName)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The whole map travels inside the intent. The cast requires cache to be an
            // AudioCacheMap, which holds for every non-null value this class assigns to it.
            intent.putExtra("com.mivorio.dev245803.app709825.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", fileName);

            saving = true;
            // Set before startService so that the reply can be matched against savingFileName in
            // AudioCacheSaverReceiver.
            savingFileName = fileName;
            startService(intent);
        }
    }

    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // Mirrors the duplicate check in saveCache for loads in flight.
            if (fileName.equals(loadingFileName)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", fileName);

            loading = true;
            loadingFileName = fileName;
            startService(intent);

            // Loading the waiting name consumes it, so a later saver reply does not start the same
            // load again.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Error broadcast without a message and with an empty FILE extra, used when the failing side
     * supplies no detail.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastError(String filePath, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.FILE", filePath);
        sendBroadcast(intent);
    }

    /**
     * Used for saver and loader cancellations and keyed by FILENAME. Download cancellations reuse
     * the same action but carry FROM_URI instead, so receivers tell them apart by which extra is
     * present.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastFileDeleted(String audioUrl, String audioFilePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioUrl);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.TO_PATH", audioFilePath);
        this.sendBroadcast(intent);
    }

    final void broadcastStatusChange(String audioUrl, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name string, so receivers compare it against CacheState
        // names.
        intent.putExtra("com.mivorio.dev245803.app709825.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev245803.app709825.extra.FILE", audioUrl);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String audioUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioUrl);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String audioUrl, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioUrl);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app709825.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev245803.app709825.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }


    ///// service stuff //////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every change in the map is rebroadcast as STATUS_CHANGE and passed to the external
        // listener. The same bridge is attached again in AudioCacheLoaderReceiver, because a
        // loaded map replaces this one.
        cache.addListener(new CacheIndex.Listener() {
            @Override
            public void onItemChanged(String key, CacheItem.CacheState state) {
                broadcastStatusChange(key, state);
                if (listener != null) {
                    listener.onItemChanged(key, state);
                }
            }
        });
        // Each receiver is created and registered only when its field is null, and onDestroy
        // unregisters it and nulls the field, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter i_downloader = new IntentFilter();
            i_downloader.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED");
            i_downloader.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADING");
            i_downloader.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED");
            i_downloader.addAction("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR");
            i_downloader.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerInternalReceiver(downloaderReceiver, i_downloader);
            }
        }
        if (saverReceiver == null) {
            IntentFilter i_saver = new IntentFilter();
            i_saver.addAction("com.mivorio.dev245803.app709825.AudioCacheSaver.broadcast.SAVED");
            i_saver.addAction("com.mivorio.dev245803.app709825.AudioCacheSaver.broadcast.CANCELLED");
            i_saver.addAction("com.mivorio.dev245803.app709825.AudioCacheSaver.broadcast.ERROR");
            i_saver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, i_saver);
                // The in-flight markers start cleared, so the first saveCache or loadCache for any
                // name is not mistaken for a duplicate.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter i_loader = new IntentFilter();
            i_loader.addAction("com.mivorio.dev245803.app709825.AudioCacheLoader.broadcast.LOADED");
            i_loader.addAction("com.mivorio.dev245803.app709825.AudioCacheLoader.broadcast.CANCELLED");
            i_loader.addAction("com.mivorio.dev245803.app709825.AudioCacheLoader.broadcast.ERROR");
            i_loader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, i_loader);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts sent by
     * other apps do not reach it; on older versions the two-argument registration is used.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first and the in-flight save and load markers cleared, since
        // no reply can be delivered after this point.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The final save must come before cache is set to null, because saveCache does nothing
        // without a cache. With no index loaded the name is empty and nothing is saved. The
        // saver's reply is not awaited.
        saveCache(loadedFileName);
        if (cache != null) {
            // Detaching the listener stops the map from calling back into this destroyed service.
            cache.addListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent action selects the operation. Every path returns START_NOT_STICKY, so Android
        // does not restart the service after killing it unless intents are still pending.
        final String action = intent.getAction();

        // START only brings the service up; nothing else is done.
        if (action.equals("com.mivorio.dev245803.app709825.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.mivorio.dev245803.app709825.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Without a FILENAME extra, saves and loads both use the same default index file
                // name.
                fileName = "com.mivorio.dev245803.app709825_cache.dat";
            }
            saveCache(fileName);

        } else if (action.equals("com.mivorio.dev245803.app709825.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev245803.app709825_cache.dat";
            }
            loadCache(fileName);

        } else if (action.equals("com.mivorio.dev245803.app709825.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev245803.app709825.AudioCache.action.DOWNLOAD")) {
            String audioUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
            // Both flags default to false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
            startDownload(audioUrl, overwrite, autoplay);

        } else if (action.equals("com.mivorio.dev245803.app709825.AudioCache.action.DELETE")) {
            String audioUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
            deleteCachedFile(audioUrl);

        }

        return START_NOT_STICKY;
    }


    ///// broadcast receivers ////////////////////////////////////////////////////

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String audioUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (audioUrl != null && audioUrl.length() > 0) {
                    if (cache.contains(audioUrl)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.TO_PATH");
                        // The state change is relayed as STATUS_CHANGE by the map listener, and
                        // the DOWNLOADING broadcast adds the target path.
                        cache.putType(audioUrl, CacheItem.CacheState.DOWNLOADING);
                        broadcastDownloading(audioUrl, toPath);
                    }
                }
            }

            if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String audioUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (audioUrl != null && audioUrl.length() > 0) {
                    if (cache.contains(audioUrl)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.TO_PATH");
                        // The boolean flag set here is the one deleteCachedFile clears to false.
                        // The state moves to DOWNLOADED, not READY; READY is set by the cached
                        // fast path in startDownload when the file is reused.
                        cache.putBoolean(audioUrl, true);
                        cache.putType(audioUrl, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app709825.extra.AUTOPLAY", false);
                        broadcastDownloaded(audioUrl, toPath, autoplay);
                    }
                }

            } else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String audioUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (audioUrl != null && audioUrl.length() > 0) {
                    if (cache.contains(audioUrl)) {
                        cache.putType(audioUrl, CacheItem.CacheState.CANCELLED);
                        // Sent on the AudioCache CANCELLED action with FROM_URI instead of the
                        // FILENAME extra that broadcastCancelled uses.
                        Intent cancelledIntent = new Intent("com.mivorio.dev245803.app709825.AudioCache.broadcast.CANCELLED");
                        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cancelledIntent.putExtra("com.mivorio.dev245803.app709825.extra.FROM_URI", audioUrl);
                        sendBroadcast(cancelledIntent);
                    }
                }

            } else if ("com.mivorio.dev245803.app709825.FileDownloader.broadcast.ERROR".equals(action)) {
                String audioUrl = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FROM_URI");
                if (audioUrl != null && audioUrl.length() > 0) {
                    if (cache.contains(audioUrl)) {
                        cache.putType(audioUrl, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.ERROR_MESSAGE");
                        // With no message, the no-argument error broadcast is sent instead.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(audioUrl, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. A reply counts only when its FILENAME equals
     * savingFileName, so replies about other files are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709825.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    // All three outcomes end the same way: the in-flight marker is cleared and any
                    // waiting index is loaded. A switch requested through selectCache therefore
                    // goes ahead even when the save was cancelled or failed.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache clears pendingFileName itself when the names match; the
                        // assignment after it also covers the case where loadCache returned early.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Saver errors are announced without a message or file name.
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies, matched against loadingFileName in the same way. Only
     * LOADED changes loadedFileName and cache, so a cancelled or failed load keeps the previous
     * index in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709825.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The loaded map replaces the current one outright; items held only in the
                    // previous map and not saved are no longer reachable.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev245803.app709825.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new map needs the same bridge as in onCreate; otherwise its changes
                    // would reach neither STATUS_CHANGE broadcasts nor the external listener.
                    cache.addListener(new CacheIndex.Listener() {
                        @Override
                        public void onItemChanged(String key, CacheItem.CacheState state) {
                            broadcastStatusChange(key, state);
                            if (listener != null) {
                                listener.onItemChanged(key, state);
                            }
                        }
                    });
                    // LOADED is announced after the listener is attached and before the in-flight
                    // marker is cleared.
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev245803.app709825.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev245803.app709825.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
