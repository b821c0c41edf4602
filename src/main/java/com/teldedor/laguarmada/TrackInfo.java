package com.teldedor.laguarmada;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file; a tag the file lacks is empty.
 */
public class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(MediaMetadataRetriever retriever) {

        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    /**
     * Reads the tags of the file at path. It takes a while: call it off the main thread. A file
     * that can't be read throws.
     */
    static TrackInfo read(String path) throws IOException {

        // The retriever is released even when setDataSource throws. close declares IOException,
        // hence the throws clause on read.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // A missing or unreadable path throws IllegalArgumentException here.
            retriever.setDataSource(path);
            return new TrackInfo(retriever);
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {

        final String value = retriever.extractMetadata(key);
        // extractMetadata returns null for a tag the file lacks.
        return value != null ? value : "";
    }
}
