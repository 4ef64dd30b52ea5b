package com.mivorio.dev245803.app709825;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per audio URL. It is Parcelable so that the whole map goes to
 * AudioCacheSaver and comes back from AudioCacheLoader; the listener is not carried.
 */
public class AudioCacheMap implements CacheIndex, Parcelable {

    /**
     * A shared instance that is never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * The item of the key, added when the key is new.
     */
    private CacheItem itemOf(String keyVal) {
        CacheItem item = items.get(keyVal);
        if (item == null) {
            item = CacheItem.empty();
            items.put(keyVal, item);
        }
        return item;
    }

    @Override
    public void addListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem getItem(String keyVal) {
        CacheItem item = items.get(keyVal);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void putItem(String keyVal, int position, CacheItem.CacheState state) {
        itemOf(keyVal).position = position;
        putType(keyVal, state);
    }

    @Override
    public CacheItem.CacheState getType(String keyVal) {
        return getItem(keyVal).state;
    }

    /**
     * Every state that is set is told to the listener.
     */
    @Override
    public void putType(String keyVal, CacheItem.CacheState state) {
        itemOf(keyVal).state = state;
        if (listener != null) {
            listener.onItemChanged(keyVal, state);
        }
    }

    /**
     * The saved playback position in ms, or -1.
     */
    @Override
    public int getInt(String keyVal) {
        return getItem(keyVal).position;
    }

    @Override
    public void putInt(String keyVal, int val) {
        itemOf(keyVal).position = val;
    }

    /**
     * The path of the downloaded file, or "".
     */
    @Override
    public String getString(String keyVal) {
        return getItem(keyVal).path;
    }

    @Override
    public void putString(String keyVal, String val) {
        itemOf(keyVal).path = val;
    }

    /**
     * Whether the file is downloaded.
     */
    @Override
    public boolean getBoolean(String keyVal) {
        return getItem(keyVal).downloaded;
    }

    @Override
    public void putBoolean(String keyVal, boolean val) {
        itemOf(keyVal).downloaded = val;
    }

    @Override
    public boolean isCached(String keyVal) {
        return getBoolean(keyVal);
    }

    @Override
    public boolean contains(String keyVal) {
        return items.containsKey(keyVal);
    }

    /**
     * The download directory.
     */
    @Override
    public String getLastKey() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    /**
     * The file name that a download of the URL gets.
     */
    @Override
    public String getName(String keyVal) {
        return URLUtil.guessFileName(keyVal, null, null);
    }

    /**
     * Where a download of the URL goes.
     */
    @Override
    public String getPath(String keyVal) {
        return new File(getLastKey(), getName(keyVal)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.position);
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemOf(in.readString());
                item.path = in.readString();
                item.position = in.readInt();
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
