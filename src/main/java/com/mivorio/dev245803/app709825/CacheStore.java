/*
 * Declares a string-keyed store with typed get and put pairs for CacheState, int, String and
 * boolean values, lookups for a key's path, name and CacheItem, a last-key query, and registration
 * of Listener callbacks.
 */
package com.mivorio.dev245803.app709825;

/**
 * Provides an interface to access a cache.
 */
public interface CacheStore {

    void addListener(Listener listener);

    CacheItem.CacheState getType(String keyVal);

    void putType(String keyVal, CacheItem.CacheState state);

    String getPath(String keyVal);

    int getInt(String keyVal);

    void putInt(String keyVal, int val);

    String getString(String keyVal);

    void putString(String keyVal, String val);

    boolean getBoolean(String keyVal);

    void putBoolean(String keyVal, boolean val);

    boolean contains(String keyVal);

    String getLastKey();

    String getName(String keyVal);

    CacheItem getItem(String keyVal);

    void putItem(String keyVal, int version, CacheItem.CacheState state);

    /**
     * Receives a key together with its CacheState.
     */
    interface Listener {

        void onItemChanged(String keyVal, CacheItem.CacheState state);
    }
}
