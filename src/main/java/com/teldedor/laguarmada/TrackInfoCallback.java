package com.teldedor.laguarmada;

/**
 * Given the tags read from a track's file.
 */
public interface TrackInfoCallback {

    /**
     * Every field of info is a string, never null; a missing tag is empty.
     */
    void onTrackInfo(TrackInfo info);
}
