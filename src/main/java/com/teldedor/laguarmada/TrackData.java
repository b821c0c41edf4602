package com.teldedor.laguarmada;

/**
 * A track's file as the audio cache holds it: the URL it came from and its path on the device.
 */
public class TrackData {

    final String url;
    final String path;

    /**
     * path is null when the DOWNLOADED broadcast carried no TO_PATH.
     */
    TrackData(String url, String path) {

        this.url = url;
        this.path = path;
    }
}
