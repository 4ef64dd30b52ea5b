package com.mivorio.dev245803.app709825;

import android.os.Environment;

/**
 * Whether external storage, where the downloads go, can be used (the screens also call this class
 * StorageUtils and DeviceState).
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /**
     * Downloads and deletes need external storage mounted for writing.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cached files can be checked on disk when external storage can at least be read.
     */
    public static boolean canVerifyDownloads() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads are started when they can be written.
     */
    public static boolean isAutoDownloadEnabled() {
        return isExternalStorageAvailable();
    }
}
