package com.teldedor.laguarmada;

/**
 * Told of every change an AudioCacheMap makes to one of its entries.
 */
public interface StatusListener {

    /**
     * key names the changed entry; state is its new state.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
