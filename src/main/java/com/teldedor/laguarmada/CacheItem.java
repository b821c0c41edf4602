package com.teldedor.laguarmada;

/**
 * One entry of an AudioCacheMap: whether the URI's file holds the whole download, a count kept for
 * the caller and the state of the URI's download.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public boolean cached;
    public int count;
    /**
     * A new entry starts READY, with cached false and count 0, until its map sets them.
     */
    public CacheState state = CacheState.READY;
    public String tempPath;

    CacheItem(String key) {

        this.key = key;
    }

    /**
     * What a map answers for a key it does not hold: no file, nothing cached, READY.
     */
    public static CacheItem empty() {

        return new CacheItem("");
    }
}
