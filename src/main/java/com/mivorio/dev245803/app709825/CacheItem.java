package com.mivorio.dev245803.app709825;

import android.content.Context;

/**
 * One entry of the audio cache: the downloaded file's path, the saved playback position in ms
 * (-1 when none is saved), the download or playback state and whether the file is downloaded.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

        public String getLabel(Context context) {
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    public String path = "";
    public int position = -1;
    public CacheState state = CacheState.NONE;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
