package com.mivorio.dev245803.app709825;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies the body of an HTTP answer into a file, telling a callback of its progress.
 */
public final class FileTransfer {

    /**
     * onBytesWritten gets the length of each write, onProgress then the length of the whole body
     * (-1 when the server gives none) and returns true to cancel.
     */
    public interface ProgressCallback {
        void onBytesWritten(long length);

        boolean onProgress(long totalBytes);
    }

    private FileTransfer() {
    }

    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Whether the answer's MIME type, without its parameters, is one of the given ones.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mimeType = contentType.split(";")[0].trim();
        for (String type : mimeTypes) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A cancelled or failed copy leaves no file behind, so that a later download does not take
     * a part for the whole.
     */
    public static void writeToFile(HttpURLConnection connection, File dest, ProgressCallback callback) throws IOException {
        long totalBytes = connection.getContentLength();
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            for (int length = in.read(buffer); length != -1; length = in.read(buffer)) {
                out.write(buffer, 0, length);
                callback.onBytesWritten(length);
                if (callback.onProgress(totalBytes)) {
                    return;
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                dest.delete();
            }
        }
    }
}
