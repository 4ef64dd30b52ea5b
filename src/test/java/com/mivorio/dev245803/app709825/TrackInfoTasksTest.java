/*
 * Checks the app's background tasks against a local HTTP server and Robolectric's metadata shadow,
 * and checks the status-page parser and the blink timer. Each task test builds a task, runs it
 * with runToEnd and then reads what its listener put into results. Stream tests serve a page with
 * a chosen HTTP status. Tag tests register tags for a data source before the task runs. The main
 * looper is idled by hand so that posted callbacks and timer ticks run before the asserts.
 */
package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Holds the last server that serve started; tearDown stops only this one.
     */
    private HttpServer server;
    /**
     * Listener callbacks in order, as ShoutcastInfo or TrackInfo objects or "code message"
     * strings; JUnit gives each test a new instance, so the list starts empty.
     */
    private final List<Object> results = new ArrayList<>();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the status page 7.html with the given HTTP status; gives the uri of a stream on that server. */
    private String serve(final int status, final String page) throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The uri names the stream path, yet only /7.html is answered, so the first stream test
        // passes only if the task fetches that page on this host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void runToEnd(AsyncTask<?, ?, ?> running) throws Exception {
        // get() blocks until the background work has its result.
        running.get();
        // Runs what the task posted to the paused main looper, where the listener calls land,
        // before the test reads results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StreamInfoTask streamInfoTask() {
        return new StreamInfoTask(new StreamInfoTask.ExpandListener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String message, int code) {
                results.add(code + " " + message);
            }
        });
    }

    @Test
    public void streamInfoTaskReadsTheStationStatusPage() throws Exception {
        // The body holds seven comma-separated values; the test expects the task to decode &amp;
        // in the title to &.
        String uri = serve(200, "<html><head></head><body>12,1,40,100,9,128,Song &amp; Band</body></html>");
        runToEnd(streamInfoTask().execute(uri));

        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song & Band", info.getSongTitle());
    }

    @Test
    public void streamInfoTaskGivesItsErrorWithTheUriForABadPage() throws Exception {
        String badPage = serve(200, "<html><body>Welcome to our radio</body></html>");
        runToEnd(streamInfoTask().execute(badPage));
        // serve replaces the server field, so the first server is stopped here; tearDown would not
        // reach it.
        server.stop(0);
        String httpError = serve(404, "<html><body>1,1,1,1,1,1,x</body></html>");
        runToEnd(streamInfoTask().execute(httpError));

        assertEquals(StreamInfoTask.ERROR_NOT_STATUS_PAGE + " " + badPage, results.get(0));
        assertEquals(StreamInfoTask.ERROR_HTTP_STATUS + " " + httpError, results.get(1));
    }

    private final MetadataListener metadataListener = new MetadataListener() {
        @Override
        public void onMetadataLoaded(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode One");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Podcast");
    }

    @Test
    public void tagTasksGiveEachTagInItsOwnField() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, file.length());
        // The shadow returns these tags only for a data source equal to this descriptor with
        // offset 0 and the file's length.
        addTags(DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length()));
        String remote = "http://127.0.0.1/episode1.mp3";
        // Same tags for the remote uri with empty headers, which is the source DownloadInfoTask is
        // expected to use.
        addTags(DataSource.toDataSource(remote, new HashMap<String, String>()));

        runToEnd(new ShoutcastTask(metadataListener).execute(afd));
        runToEnd(new DownloadInfoTask(metadataListener).execute(remote));
        afd.close();
        file.delete();

        for (Object result : results) {
            TrackInfo info = (TrackInfo) result;
            assertEquals("Episode One", info.title);
            assertEquals("The Hosts", info.artist);
            assertEquals("2016", info.year);
            assertEquals("Podcast", info.genre);
            // No album tag was added, and the test expects an empty string here, not null.
            assertEquals("", info.album);
        }
        // Checked after the loop, because an empty results list would pass the loop without a
        // single assert.
        assertEquals(2, results.size());
    }

    @Test
    public void shoutcastInfoParseRefusesAPageThatIsNoStatusPage() {
        // The third value is not a number.
        assertNull(ShoutcastInfo.parse("<html><body>1,1,x,1,1,1,song</body></html>"));
        // Four values, fewer than the seven a status page carries.
        assertNull(ShoutcastInfo.parse("<html><body>1,1,1,1</body></html>"));
    }

    @Test
    public void blinkTimerTicksUntilStopped() {
        final int[] ticks = new int[1];
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        // 1600 ms of looper time gives exactly three ticks.
        assertEquals(3, ticks[0]);
        timer.stop();
        // A further 2000 ms after stop must add no tick.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }
}
