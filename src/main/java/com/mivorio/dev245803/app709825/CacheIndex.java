package com.mivorio.dev245803.app709825;

/**
 * The audio cache as AudioCacheService and AudioCacheMap hold it: a CacheStore keyed by audio URL
 * that also tells whether a URL has a downloaded file.
 */
public interface CacheIndex extends CacheStore {

    boolean isCached(String keyVal);
}
