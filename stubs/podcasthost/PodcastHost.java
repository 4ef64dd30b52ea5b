package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the podcasts' servers, which can't be reached here: a small podcast host on this
 * machine. Each folder beside this file is a podcast; {@code /<folder>/feed.xml} is its RSS feed, with
 * one item for each WAV file in the folder (title from the file name, date from the file's time,
 * duration from the WAV header), and {@code /<folder>/<file>} serves the file.
 */
public final class PodcastHost {
    /** The port that the playlists' feed addresses name (res/values/arrays_playlists.xml). */
    public static final int PORT = 8745;
    private static final File ROOT = new File("stubs/podcasthost");
    private static HttpServer server;

    private PodcastHost() {
    }

    /** Starts the host on localhost at {@link #PORT}, once per process. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", PodcastHost::serve);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        File podcast = new File(ROOT, path.length == 3 ? path[1] : "");
        File file = new File(podcast, path.length == 3 ? path[2] : "");
        byte[] body;
        if (!podcast.isDirectory() || podcast.getName().isEmpty()) {
            body = null;
        } else if ("feed.xml".equals(file.getName())) {
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
            body = feed(podcast, "http://localhost:" + PORT + "/" + podcast.getName() + "/").getBytes(StandardCharsets.UTF_8);
        } else if (file.getName().endsWith(".wav") && file.isFile()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            body = Files.readAllBytes(file.toPath());
        } else {
            body = null;
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String feed(File podcast, String baseUrl) throws IOException {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n"
                + "<title>" + podcast.getName() + "</title><link>" + baseUrl + "</link>\n"
                + "<description>Sample episodes of " + podcast.getName() + "</description>"
                + "<itunes:author>Podcast host stand-in</itunes:author>\n");
        File[] files = podcast.listFiles((dir, name) -> name.endsWith(".wav"));
        Arrays.sort(files);
        for (File file : files) {
            String title = file.getName().substring(0, file.getName().length() - 4).replace('-', ' ');
            xml.append("<item><title>").append(title).append("</title>")
                    .append("<description>").append(title).append(" of ").append(podcast.getName()).append("</description>")
                    .append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>")
                    .append("<itunes:duration>").append(durationSeconds(file)).append("</itunes:duration>")
                    .append("<enclosure url=\"").append(baseUrl).append(file.getName()).append("\" length=\"")
                    .append(file.length()).append("\" type=\"audio/wav\"/></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    /** The length of the WAV file's "data" chunk over the byte rate of its "fmt " chunk. */
    private static int durationSeconds(File wav) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        for (int chunk = 12; chunk + 8 <= bytes.limit(); chunk += 8 + bytes.getInt(chunk + 4)) {
            String id = new String(bytes.array(), chunk, 4, StandardCharsets.US_ASCII);
            if (id.equals("fmt ")) {
                byteRate = bytes.getInt(chunk + 16);
            } else if (id.equals("data") && byteRate > 0) {
                return bytes.getInt(chunk + 4) / byteRate;
            }
        }
        return 0;
    }
}
