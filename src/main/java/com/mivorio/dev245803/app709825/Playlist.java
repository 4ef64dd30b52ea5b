package com.mivorio.dev245803.app709825;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The episodes of one podcast screen, with the current index and the shuffle and repeat modes. A
 * playlist is built from four resource arrays (files, titles, descriptions, track types) by a
 * {@link PlaylistExpander}, which also expands the podcast feeds among them, and is kept in a file by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current one ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** The order of the items: as the arrays and the feeds give them. */
    public enum ExpandMode { MANUAL }

    public String id;
    public String title;
    /** The asset folder that asset items' uris are relative to: the id unless set. */
    public String folder;
    /** The class name of the episode screen that shows this playlist. */
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    /** The state of the AudioService while it plays this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // Descriptive fields that the playlist managers carry over from the header to the expanded playlist.
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    public String artUrl;
    public String album;
    public String year;
    public String copyright;
    public String category;
    public String dataDir;
    public String baseUrl;
    public String idPrefix;
    public String titlePrefix;
    public String fileNamePrefix;
    public String rootPath;
    public String prefix;
    public String extension;
    public String fileSuffix;
    public long lastModified;
    public long expiresAt;
    public int flags;
    public int count;

    protected final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    private List<Integer> shuffleOrder;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** True when a track type is "podcast" with a feed address beside it. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no track current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in the play order (the list, or a shuffled order of it). With ONE_TRACK a
     * track that ended plays again; with ALL_TRACKS the end wraps to the start. Returns false, and
     * moves nothing, at the end of the order with repeat off.
     */
    public boolean advance(AdvanceType type) {
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in the play order; wraps to the end only with ALL_TRACKS. */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int delta) {
        int size = items.size();
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            shuffleOrder = null;
        } else if (shuffleOrder == null || shuffleOrder.size() != size) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                shuffleOrder.add(i);
            }
            Collections.shuffle(shuffleOrder);
        }
        int position = (shuffleOrder == null ? currentIndex : shuffleOrder.indexOf(currentIndex));
        position = (position == -1 && delta < 0 ? size : position) + delta;
        if (size == 0 || ((position < 0 || position >= size) && repeatMode != RepeatMode.ALL_TRACKS)) {
            return false;
        }
        position = (position + size) % size;
        currentIndex = (shuffleOrder == null ? position : shuffleOrder.get(position));
        return true;
    }

    /** The same playlist: the same id and the same items in the same order. */
    public boolean isSameAs(Playlist other) {
        if (other == null || (id == null ? other.id != null : !id.equals(other.id)) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /**
     * Reads and writes one playlist file (JSON) in the app's files. Open the file with
     * {@link #load(Context, String)}, which gives its age in {@link #lastModified}, then
     * {@link #read(Context)} it; or {@link #save(Context, String)} the playlist given to the
     * constructor. Setting {@link #state} to CANCELLED from another thread stops a read.
     */
    public static class PlaylistLoader {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** The file's modification time, set by load. */
        public long lastModified;
        private final Playlist playlist;
        private File file;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Opens the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            file = new File(context.getFilesDir(), filename);
            if (!file.isFile()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            begin();
        }

        /** Reads the opened file; null when cancelled. */
        public Playlist read(Context context) throws IOException {
            begin();
            try (InputStream in = new FileInputStream(file)) {
                JSONObject json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                Playlist result = new Playlist(json.getString("id"), json.optString("title"));
                result.folder = json.optString("folder", null);
                result.className = json.optString("className", null);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    result.items.add(new AudioItem(item.optString("uri", null), item.optString("title"),
                            item.optString("description"), item.optString("album"), item.optString("artist"),
                            item.optString("date", null), item.optInt("duration"),
                            AudioItem.Type.valueOf(item.getString("type"))));
                }
                return end() ? result : null;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + file, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            begin();
            try {
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("className", playlist.className);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("date", item.date).put("duration", item.duration)
                            .put("type", item.type.name()));
                }
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    out.write(json.put("items", array).toString().getBytes(StandardCharsets.UTF_8));
                }
                end();
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                throw new IOException("Cannot save " + filename, e);
            }
        }

        private void begin() {
            if (state != State.CANCELLED) {
                state = State.RUNNING;
            }
        }

        /** False when cancelled. */
        private boolean end() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.FINISHED;
            return true;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist. The list screens set the header (id, modes, episode screen) and may take the
     * items straight from the four resource arrays; the playlist managers expand the arrays on their
     * worker thread, where each "podcast" entry is a feed fetched over HTTP whose items become
     * episodes. {@link #build()} gives null when a feed could not be fetched or read, or when
     * cancelled.
     */
    public static class PlaylistExpander extends Playlist {
        private static final int TIMEOUT_MILLIS = 15000;

        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(Context context) {
            super(null, null);
        }

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /** Takes the items from the four arrays as they are, with no feed fetched. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                             int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], title, author, null, 0,
                        AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        /** Adds the arrays' items, each podcast feed replaced by its episodes. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state != PlaylistLoader.State.PENDING) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                if (type != AudioItem.Type.PODCAST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], title, author, null, 0, type));
                } else if (!addFeedItems(files[i], titles[i])) {
                    state = PlaylistLoader.State.FAILED;
                    return this;
                }
            }
            if (!isCancelled()) {
                state = PlaylistLoader.State.FINISHED;
            }
            return this;
        }

        private boolean addFeedItems(String feedUrl, String feedTitle) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                try (InputStream in = connection.getInputStream()) {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    Document feed = newFeedFactory().newDocumentBuilder().parse(in);
                    String channelAuthor = text(feed.getDocumentElement(), "itunes:author");
                    NodeList entries = feed.getElementsByTagName("item");
                    for (int i = 0; i < entries.getLength() && !isCancelled(); i++) {
                        Element entry = (Element) entries.item(i);
                        Element enclosure = (Element) entry.getElementsByTagName("enclosure").item(0);
                        String author = text(entry, "itunes:author");
                        items.add(new AudioItem(enclosure == null ? null : enclosure.getAttribute("url"),
                                text(entry, "title"), text(entry, "description"), feedTitle,
                                author == null ? channelAuthor : author, text(entry, "pubDate"),
                                parseDuration(text(entry, "itunes:duration")), AudioItem.Type.REMOTE));
                    }
                    return true;
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /** A factory whose parsers load no external entities or DTDs and limit entity expansion. */
        private static DocumentBuilderFactory newFeedFactory() {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setXIncludeAware(false);
            try {
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // This parser does not offer these features.
            }
            return factory;
        }

        /** The text of the first such element, or null. */
        private static String text(Element parent, String tag) {
            NodeList nodes = parent.getElementsByTagName(tag);
            return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
        }

        /** "SS", "MM:SS" or "HH:MM:SS" in seconds; 0 when missing or unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
                return seconds;
            } catch (RuntimeException e) {
                return 0;
            }
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (folder == null) {
                folder = id;
            }
            return state == PlaylistLoader.State.FAILED || isCancelled() ? null : this;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
