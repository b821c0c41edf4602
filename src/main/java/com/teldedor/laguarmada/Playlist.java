/*
 * Holds one playlist and gives two ways to fill it. PlaylistStore writes a playlist to an
 * app-private file and reads one back in two steps, readHeader then readPlaylist. PlaylistExpander
 * builds one from parallel string arrays and hands out a plain copy through build. Both keep
 * volatile running, done and cancel fields, so another thread can poll progress or stop a run
 * between tracks. The file layout is fixed by the order of writes in write, which readPlaylist
 * mirrors field for field.
 */
package com.teldedor.laguarmada;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, the data that describes it and its tracks. Data that only some
 * builds use (author, defaultTrackType, dataSourceType, allowDecrypt, audioCipher, secretKey) is
 * carried and stored as it is.
 */
public class Playlist {

    final String id;
    final String title;
    /**
     * Every string field starts as "", so none is null unless a caller sets it that way.
     */
    String description = "";
    String album = "";
    String artist = "";
    String artwork = "";
    String author = "";
    String defaultTrackType = "";
    String dataSourceType = "";
    boolean allowDecrypt;
    String audioCipher = "";
    String secretKey = "";
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {

        this.id = id;
        this.title = title;
    }

    /**
     * The copy gets its own tracks list, but the AudioItem objects in it are the same ones the
     * source holds.
     */
    private Playlist(Playlist playlist) {

        this(playlist.id, playlist.title);
        description = playlist.description;
        album = playlist.album;
        artist = playlist.artist;
        artwork = playlist.artwork;
        author = playlist.author;
        defaultTrackType = playlist.defaultTrackType;
        dataSourceType = playlist.dataSourceType;
        allowDecrypt = playlist.allowDecrypt;
        audioCipher = playlist.audioCipher;
        secretKey = playlist.secretKey;
        tracks.addAll(playlist.tracks);
    }

    /**
     * Reads and writes a playlist file in the app's files folder: a header that holds when it was
     * written, then the playlist. Setting cancelMode to CANCELLED stops a running read or write.
     */
    static class PlaylistStore {

        enum CancelMode { NONE, CANCELLED }

        /**
         * This is volatile so that a cancel set from another thread is seen by the loop in write
         * or readPlaylist at its next track.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;

        /**
         * When the file was written, in milliseconds; set by write and by readHeader.
         */
        long timestamp;

        private final Playlist playlist;
        /**
         * readHeader opens this and leaves it open, and readPlaylist reads on from it and closes
         * it. readPlaylist therefore needs a successful readHeader first.
         */
        private DataInputStream in;
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean failed;

        PlaylistStore() {

            this(null);
        }

        PlaylistStore(Playlist playlist) {

            this.playlist = playlist;
        }

        void write(Context context, String filename) throws IOException {

            // The layout is the long timestamp, eleven strings in the order of the array below,
            // allowDecrypt, the track count, then four strings per track.
            running = true;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                // writeUTF stores a two-byte length and modified UTF-8, so a value over 65535
                // encoded bytes fails the write with an IOException.
                for (String value : new String[] {playlist.id, playlist.title, playlist.description,
                    playlist.album, playlist.artist, playlist.artwork, playlist.author,
                    playlist.defaultTrackType, playlist.dataSourceType, playlist.audioCipher,
                    playlist.secretKey})
                    writeString(out, value);
                out.writeBoolean(playlist.allowDecrypt);
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    // Cancel is checked once per track, after the header and playlist fields are
                    // written. It throws InterruptedIOException, which the catch below marks as
                    // failed.
                    checkCancelled();
                    writeString(out, item.name);
                    writeString(out, item.url);
                    writeString(out, item.description);
                    writeString(out, item.type);
                }
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
                // done is set on success, failure and cancel alike, so isPending turns false in
                // every case.
                done = true;
            }
        }

        /**
         * Opens the file and reads its header; readPlaylist then reads the rest.
         */
        void readHeader(Context context, String filename) throws IOException {

            running = true;
            try {
                // A store that is already cancelled fails before it opens the file.
                checkCancelled();
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                timestamp = in.readLong();
            } catch (IOException e) {
                failed = true;
                // A failed header read ends the two-step read here. A successful one leaves done
                // false, so isPending stays true until readPlaylist runs.
                done = true;
                close();
                throw e;
            } finally {
                running = false;
            }
        }

        Playlist readPlaylist(Context context) throws IOException {

            running = true;
            try {
                // The reads follow the exact order of write. The two readUTF calls here run left
                // to right, giving id then title.
                final Playlist playlist = new Playlist(in.readUTF(), in.readUTF());
                playlist.description = in.readUTF();
                playlist.album = in.readUTF();
                playlist.artist = in.readUTF();
                playlist.artwork = in.readUTF();
                playlist.author = in.readUTF();
                playlist.defaultTrackType = in.readUTF();
                playlist.dataSourceType = in.readUTF();
                playlist.audioCipher = in.readUTF();
                playlist.secretKey = in.readUTF();
                playlist.allowDecrypt = in.readBoolean();
                // A count of zero or less adds no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    checkCancelled();
                    // The four reads run left to right, matching the name, url, description, type
                    // order that write used.
                    playlist.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(),
                                                      in.readUTF()));
                }
                return playlist;
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                // The stream is closed whether the read succeeds, fails or is cancelled, and a
                // closed store cannot be read again.
                close();
                running = false;
                done = true;
            }
        }

        boolean isCancelled() {

            return cancelMode == CancelMode.CANCELLED;
        }

        boolean isFailed() {

            return failed;
        }

        boolean isRunning() {

            return running;
        }

        /**
         * Work is left to do: nothing was read or written yet, or the header is read and the
         * playlist is not.
         */
        boolean isPending() {

            return !running && !done;
        }

        private void checkCancelled() throws InterruptedIOException {

            if (isCancelled())
                throw new InterruptedIOException("Cancelled");
        }

        private void close() {

            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
                in = null;
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {

            // A null is written as "", so reading it back gives "" where null was.
            out.writeUTF(value != null ? value : "");
        }
    }

    /**
     * Builds a playlist with the given id, title and data from parallel arrays of track files,
     * titles, descriptions and track types. cancel stops a running expand.
     */
    static class PlaylistExpander extends Playlist {

        /**
         * This is checked before each index in expand, so a cancel from another thread stops it at
         * the next track.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        PlaylistExpander(String id, String title) {

            super(id, title);
        }

        /**
         * titles, descriptions and trackTypes must each be at least as long as files. Tracks are
         * appended to any already held, and after a cancel the ones added so far stay.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {

            running = true;
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            running = false;
            // done is set after a cancel as well, so isPending cannot tell a cut-short expand from
            // a full one; isCancelled can.
            done = true;
            return this;
        }

        Playlist build() {

            // Returns a plain Playlist with its own tracks list, leaving the expander's flags
            // behind.
            return new Playlist(this);
        }

        void cancel() {

            cancelled = true;
        }

        boolean isCancelled() {

            return cancelled;
        }

        boolean isRunning() {

            return running;
        }

        boolean isPending() {

            return !running && !done;
        }
    }
}
