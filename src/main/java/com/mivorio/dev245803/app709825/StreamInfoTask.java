package com.mivorio.dev245803.app709825;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of a live stream's server off the main thread, and hands the
 * station's status, or the reason there is none, to its listener on the main thread.
 */
public final class StreamInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {

    /** The server answered with a page that is not a status page; the message is the stream's uri. */
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached; the message tells why. */
    public static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error; the message is the stream's uri. */
    public static final int ERROR_HTTP_STATUS = -3;

    public interface ExpandListener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onError(String message, int code);
    }

    private ExpandListener listener;
    private String errorMessage;
    private int errorCode;

    public StreamInfoTask(ExpandListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // SHOUTcast servers send the status page only to browsers, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(uris[0], ERROR_HTTP_STATUS);
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, count);
            }
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            return info != null ? info : fail(uris[0], ERROR_NOT_STATUS_PAGE);
        } catch (IOException e) {
            return fail(String.valueOf(e), ERROR_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ShoutcastInfo fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (!isCancelled() && listener != null) {
            if (info != null) {
                listener.onShoutcastInfo(info);
            } else {
                listener.onError(errorMessage, errorCode);
            }
        }
    }
}
