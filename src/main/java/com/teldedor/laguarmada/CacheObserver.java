package com.teldedor.laguarmada;

/**
 * What a TrackDataFetcher asks of the audio cache to get a track's file.
 */
public interface CacheObserver {

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    CacheItem getCacheItem(String fromUri);

    /**
     * Starts a download and returns at once; the outcome comes later as an AudioCache broadcast.
     */
    boolean download(String fromUri);
}
