package com.teldedor.laguarmada;

/**
 * One track of a playlist: its name, the URL of its file, a description and its track type.
 */
public class AudioItem {

    /**
     * Set once by the constructor. AudioService matches url against FROM_URI to name a track.
     */
    final String name;
    final String url;
    final String description;
    final String type;

    AudioItem(String name, String url, String description, String type) {

        this.name = name;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
