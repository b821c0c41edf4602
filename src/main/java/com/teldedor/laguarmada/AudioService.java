/*
 * Plays one local file per start request and logs it under the name of the playlist track it came
 * from. A static volatile playlist, replaced whole by the two static hooks, is what trackName
 * reads, so playback needs no reference to the screen.
 */
package com.teldedor.laguarmada;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The playback service: plays the file handed to it as the intent's data, and names the track,
 * given as FROM_URI, from the playlist that the PlaylistManagers last loaded or expanded.
 */
public class AudioService extends Service {

    private static final String TAG = "AudioService";

    /**
     * Volatile so that a playlist set on one thread is seen by the thread that starts playback.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {

        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {

        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getData() != null)
            play(intent.getData().getPath(),
                 intent.getStringExtra("com.teldedor.laguarmada.extra.FROM_URI"));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        if (player != null)
            player.release();
        super.onDestroy();
    }

    private void play(String path, String url) {

        // One MediaPlayer is reused across requests; reset returns it to the idle state that
        // setDataSource requires.
        if (player == null)
            player = new MediaPlayer();
        else
            player.reset();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
            Log.i(TAG, "Playing " + trackName(url));
        } catch (IOException e) {
            Log.e(TAG, "Unable to play " + path, e);
        }
    }

    private static String trackName(String url) {

        // Read once, so the loop walks a single playlist even if a hook replaces it meanwhile.
        final Playlist current = playlist;
        if (current != null) {
            for (AudioItem item : current.tracks) {
                if (item.url.equals(url))
                    return item.name;
            }
        }
        // With no playlist, or no track with that URL, the URL itself is logged.
        return url;
    }
}
