package com.mivorio.dev245803.app709825;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a live stream's server, read from its SHOUTcast status page (7.html), whose body is
 * "current listeners,server status,peak listeners,max listeners,unique listeners,bitrate,song".
 */
public final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    /** 0 when the stream is down. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int[] values, String songTitle) {
        currentListeners = values[0];
        serverStatus = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.songTitle = songTitle;
    }

    /** The shared instance that stands for "no station data": callers compare by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song on air, or "". */
    public String getSongTitle() {
        return songTitle;
    }

    /** Reads a status page; null when the page is not one. */
    public static ShoutcastInfo parse(String html) {
        Matcher body = BODY.matcher(html != null ? html : "");
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(values, fields.length > 6 ? Html.fromHtml(fields[6]).toString().trim() : "");
    }
}
