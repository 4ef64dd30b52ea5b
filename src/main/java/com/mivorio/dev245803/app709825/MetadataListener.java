package com.mivorio.dev245803.app709825;

/**
 * Receives, on the main thread, the tags that ShoutcastTask (an asset) or DownloadInfoTask (a
 * remote file) read: TrackInfo.empty() when they can't be read.
 */
public interface MetadataListener {
    void onMetadataLoaded(TrackInfo trackInfo);
}
