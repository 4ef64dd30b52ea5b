package com.mivorio.dev245803.app709825;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (by its uri) off the main thread, and hands them to its
 * listener on the main thread, as ShoutcastTask does for an asset.
 */
public final class DownloadInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

    private MetadataListener listener;

    public DownloadInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever trackMetadata = new MediaMetadataRetriever();
        try {
            trackMetadata.setDataSource(uris[0], new HashMap<String, String>());
            return ShoutcastTask.readTrackInfo(trackMetadata);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                trackMetadata.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(trackInfo);
        }
    }
}
