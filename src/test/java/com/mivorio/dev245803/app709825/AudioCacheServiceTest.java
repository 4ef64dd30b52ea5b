/*
 * Drives AudioCacheService the way the screens do. Intents start it, the binder hands back the
 * service object, and the IntentServices it starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader) are taken from Robolectric's started-service queue and run by hand. A local
 * HttpServer on a free port serves a full file, an HTML page and a file that stalls partway. A
 * receiver collects the cache and progress broadcasts into a list that the tests filter by action
 * and URL. Broadcasts reach that list only when the main looper is idled, so steps that broadcast
 * are followed by idle().
 */
package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The download cache through the intents and the binder that the screens use, against a local
 * HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the action and extra names that the cache and downloader use.
     */
    private static final String P = "com.mivorio.dev245803.app709825.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * 50000 bytes, all set to 7 in setUp, so a downloaded copy can be compared byte for byte.
     */
    private final byte[] audio = new byte[50000];
    /**
     * Holds /slow.mp3 after its first 20000 bytes until it is counted down. tearDown counts it
     * down so a stalled handler can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(audio, (byte) 7);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is sent up front, which the progress test expects back as TOTAL_BYTES of
            // 50000.
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // A 200 answer with an HTML content type, which the test expects the download to
            // refuse.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 6 is the byte length of "<html>".
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>".getBytes());
            }
        });
        // Sends a part, then the rest once the test releases it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, 20000);
                out.flush();
                // Waits at most 10 seconds, so the handler still ends when a test never releases
                // it.
                release.await(10, TimeUnit.SECONDS);
                out.write(audio, 20000, audio.length - 20000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Registers each cache broadcast the tests look at, plus the downloader's progress. The
        // filter also lists CATEGORY_DEFAULT so broadcasts carrying that category still match.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "CANCELLED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main looper, so the list only grows while a test idles it.
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Releases a stalled /slow.mp3 handler before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent cacheIntent(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
    }

    private static ServiceController<AudioCacheService> startCache(Intent intent) {
        // The first command uses startId 1, and later commands in the tests pass 2.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> cache) {
        // onBind returns a ServiceBinder, whose weak reference yields the service instance the
        // controller created.
        return ((ServiceBinder<AudioCacheService>) cache.get().onBind(cache.getIntent())).serviceRef.get();
    }

    /** Runs the next service that was started, which must be of the given class, to its end. */
    private <T extends IntentService> IntentServiceController<T> runNextStarted(Class<T> serviceClass) {
        // Takes the oldest intent from the app's queue of started services, so each call consumes
        // one and the calls must follow the order of the starts.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the work is done when it
        // returns, and idle() then delivers its broadcasts.
        IntentServiceController<T> controller = Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> received(String action) {
        return broadcasts.stream().filter(intent -> intent.getAction().equals(P + action)).collect(Collectors.toList());
    }

    private List<String> states(String url) {
        // The STATUS strings received for one URL, in order, for example QUEUED, DOWNLOADING,
        // DOWNLOADED for a clean download.
        return received("AudioCache.broadcast.STATUS_CHANGE").stream()
                .filter(intent -> url.equals(intent.getStringExtra(P + "extra.FILE")))
                .map(intent -> intent.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList());
    }

    private void waitFor(String action) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, idling the looper each time. On timeout it
        // returns quietly and leaves the failure to the assertions that follow.
        for (int i = 0; i < 500 && received(action).isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private AudioCacheService download(String url) {
        // AUTOPLAY is set so the test can check that the flag comes back on the DOWNLOADED
        // broadcast.
        ServiceController<AudioCacheService> cache = startCache(cacheIntent("DOWNLOAD", "FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true));
        // The service queued a FileDownloader, and running it here completes the download before
        // bind.
        runNextStarted(FileDownloader.class);
        return bind(cache);
    }

    @Test
    public void downloadWritesTheAudioFileAndBroadcastsEachStateAndTheProgress() throws IOException {
        String url = url("/episode.mp3");
        AudioCacheService service = download(url);

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getType(url));
        assertTrue(service.isCached(url));
        // getString holds the local path of the cached file.
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getString(url)).toPath()));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        Intent downloaded = received("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));

        // Each PROGRESS must be larger than the one before it and report 50000 as the total, and
        // the last one must reach 50000.
        long previous = 0;
        for (Intent progress : received("FileDownloader.broadcast.PROGRESS")) {
            long bytes = progress.getLongExtra(P + "extra.PROGRESS_BYTES", -1);
            assertTrue(bytes > previous);
            assertEquals(audio.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", -1));
            previous = bytes;
        }
        assertEquals(audio.length, previous);
    }

    @Test
    public void anHtmlAnswerIsRefusedWithAnError() {
        String url = url("/page.mp3");
        AudioCacheService service = download(url);

        assertEquals(CacheItem.CacheState.ERROR, service.getType(url));
        Intent error = received("AudioCache.broadcast.ERROR").get(0);
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // getPath gives where the file would be stored, and nothing may be left there after the
        // refused answer.
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void noDownloadStartsWithoutWritableStorage() {
        // With storage read-only, the download must not start FileDownloader and the URL stays in
        // NONE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        String url = url("/episode.mp3");
        AudioCacheService service = bind(startCache(cacheIntent("DOWNLOAD", "FROM_URI", url)));

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.NONE, service.getType(url));
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndDeleteRemovesIt() throws InterruptedException {
        String url = url("/episode.mp3");
        AudioCacheService service = download(url);
        File file = new File(service.getString(url));

        // A second request for a cached URL starts nothing and answers with ALREADY_IN_CACHE,
        // carrying the existing path.
        assertTrue(service.startDownload(url, false, true));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(file.getPath(), received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));

        // The test waits for DELETED by polling, sleeping between looper idles.
        service.onStartCommand(cacheIntent("DELETE", "FROM_URI", url), 0, 2);
        waitFor("AudioCache.broadcast.DELETED");

        assertFalse(file.exists());
        assertEquals(url, received("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
        // After deletion the URL is back to READY rather than NONE, and no longer counts as
        // cached.
        assertEquals(CacheItem.CacheState.READY, service.getType(url));
        assertFalse(service.isCached(url));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = url("/slow.mp3");
        // The download is started without AUTOPLAY, and FileDownloader is built here but not yet
        // run, so the test can cancel it partway through.
        AudioCacheService service = bind(startCache(cacheIntent("DOWNLOAD", "FROM_URI", url)));
        Intent download = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        // onHandleIntent runs on its own thread because the slow handler blocks its reads until
        // release.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        // The first PROGRESS shows that the first part arrived and the download is under way.
        waitFor("FileDownloader.broadcast.PROGRESS");
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getType(url));

        service.cancelDownload(url);
        // cancelDownload queued another FileDownloader intent, which the test hands by hand to
        // onStartCommand of the downloader that is still running.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Sending the rest lets the blocked read return so the worker can end. join waits up to 10
        // s before the looper is idled.
        release.countDown();
        worker.join(10000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getType(url));
        assertEquals(url, received("AudioCache.broadcast.CANCELLED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void aSavedCacheLoadsBackWithItsItems() {
        String url = url("/episode.mp3");
        ServiceController<AudioCacheService> first = startCache(new Intent(P + "AudioCache.action.START"));
        AudioCacheService service = bind(first);
        // 61000 is stored as the item's int and read back after loading through getInt.
        service.putItem(url, 61000, CacheItem.CacheState.PAUSED);
        service.putString(url, "/podcasts/episode.mp3");
        service.putBoolean(url, true);
        // SAVE_CACHE queues an AudioCacheSaver, which runNextStarted runs to write the named file.
        first.withIntent(cacheIntent("SAVE_CACHE", "FILENAME", "Podcast28558_cache.dat")).startCommand(0, 2);
        runNextStarted(AudioCacheSaver.class);
        assertEquals("Podcast28558_cache.dat", received("AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
        // The first service is destroyed before a second instance loads the same file.
        first.destroy();

        AudioCacheService loaded = bind(startCache(cacheIntent("LOAD_CACHE", "FILENAME", "Podcast28558_cache.dat")));
        runNextStarted(AudioCacheLoader.class);

        assertEquals(1, received("AudioCache.broadcast.LOADED").size());
        assertEquals(61000, loaded.getInt(url));
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getType(url));
        assertEquals("/podcasts/episode.mp3", loaded.getString(url));
        assertTrue(loaded.isCached(url));
        loaded.putType(url, CacheItem.CacheState.STOPPED);
        idle();
        // The STATUS_CHANGE list for the URL must be exactly PAUSED then STOPPED, counting the
        // broadcasts from both services.
        assertEquals(Arrays.asList("PAUSED", "STOPPED"), states(url));
    }

    @Test
    public void selectingAnotherCacheSavesTheOpenOneFirst() {
        String url = url("/episode.mp3");
        AudioCacheService service = bind(startCache(new Intent(P + "AudioCache.action.START")));
        // The first selection queues only a loader, so runNextStarted checks that no saver comes
        // first.
        service.selectCache("Podcast28558_cache.dat");
        runNextStarted(AudioCacheLoader.class);
        service.putInt(url, 5000);

        // Switching caches queues a saver for the open cache before the loader of the new one, and
        // the two runNextStarted calls check that order.
        service.selectCache("Podcast28559_cache.dat");
        runNextStarted(AudioCacheSaver.class);
        runNextStarted(AudioCacheLoader.class);
        // The newly selected cache does not contain the URL.
        assertFalse(service.contains(url));

        service.selectCache("Podcast28558_cache.dat");
        runNextStarted(AudioCacheSaver.class);
        runNextStarted(AudioCacheLoader.class);
        // Back on the first cache, the saved 5000 is loaded again.
        assertEquals(5000, service.getInt(url));
    }
}
