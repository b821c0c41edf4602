/*
 * Shows a playlist's tracks in a two-column grid and plays or inspects them through services.
 * onCreate registers for the playlist manager's broadcasts and the cache ERROR broadcast, binds
 * the cache service and then starts the load. A NOT_LOADED answer leads to EXPAND, and LOADED or
 * EXPANDED to showPlaylist. selectCacheFile needs both the bound service and the playlist, so it
 * runs from whichever of the two arrives last. The hook methods in the two regions are what a
 * subclass overrides, while the static helpers and nested callbacks take the activity as a
 * parameter and write its fields directly.
 */
package com.teldedor.laguarmada;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;

/**
 * The player screen. It binds AudioCacheService, loads the playlist through its PlaylistManager
 * (a base playlist expanded from the app's string arrays when there is none yet), selects the
 * playlist's cache file and shows the tracks in a grid. A tap plays a track, fetched through the
 * cache; a long press shows the tags of its file (dialog 2) after reading them (dialog 3).
 */
public class Audioplayer_1597555619_1021b7c3b8 extends Activity {

    /**
     * Name of the saved playlist file, passed both to the load request and to EXPAND as FILENAME.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * The extra keys of EXPAND requests start with this; the action prefix comes from the manager.
     */
    private static final String EXTRA_PREFIX = "com.teldedor.laguarmada.PlaylistManager.extra.";
    private static final int COLUMNS = 2;

    /**
     * The status text, a failed fetch's message.
     */
    String errorMessage;

    /**
     * Track info, as dialog 2 shows it.
     */
    String trackName = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoNote = "";
    String trackUrl = "";
    /**
     * Set true once dialog 2's fields are filled, and false by clearTrackInfo.
     */
    boolean infoReady;

    AudioCacheService cacheService;
    Playlist playlist;
    TextView statusView;
    TextView trackInfoView;
    RecyclerView tracksView;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Assumes the service returns a ServiceBinder; getService gives the bound instance.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The playlist may already be shown, in which case this is the call that selects its
            // cache file.
            selectCacheFile();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Called when the service's process goes away; taps then do nothing until it
            // reconnects.
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Only four actions are registered, so the last branch handles only the AudioCache
            // ERROR broadcast.
            if (action.endsWith(".PLAYLIST_NOT_LOADED"))
                expandBasePlaylist();
            else if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED"))
                showPlaylist(loadedPlaylist());
            else
                // After the fetch's own receiver has taken the error's message.
                statusView.post(() -> showStatus());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusView = findViewById(R.id.status);
        trackInfoView = new TextView(this);
        tracksView = findViewById(R.id.tracks);
        tracksView.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
        tracksView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                final TextView view = new TextView(parent.getContext());
                view.setPadding(24, 24, 24, 24);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                // position is below getItemCount, which is zero while playlist is null, so
                // playlist is never null here.
                final AudioItem item = playlist.tracks.get(position);
                ((TextView) holder.itemView).setText(item.name);
                // Holders are reused for other positions, so both listeners are set on each bind
                // to capture this position's item.
                holder.itemView.setOnClickListener(view -> playTrack(item));
                holder.itemView.setOnLongClickListener(view -> {
                    showTrackInfo(item);
                    return true;
                });
            }

            @Override
            public int getItemCount() {

                return playlist != null ? playlist.tracks.size() : 0;
            }
        });

        final IntentFilter filter = new IntentFilter();
        // playlistIntent is overridable, so a subclass's manager prefix goes into the filter; each
        // action is that prefix, then broadcast. and the name.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED"})
            filter.addAction(playlistIntent("broadcast." + broadcast).getAction());
        filter.addAction("com.teldedor.laguarmada.AudioCache.broadcast.ERROR");
        // A filter with a category still matches intents that carry none, since only the intent's
        // own categories must all appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected arrives
        // later on the main thread.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The load starts only after the receiver is registered, so its answer broadcast is not
        // missed.
        startService(loadIntent());
    }

    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialog 3 is the progress dialog shown while tags are read; the callbacks remove it, so
        // each showDialog(3) builds a new one.
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // Dialog 2 is built once and kept; it holds trackInfoView, so setting that view's text
        // before showDialog(2) updates a dialog already made.
        if (id == 2)
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                                                .setView(trackInfoView)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .create();
        return super.onCreateDialog(id);
    }

    //region The playlist manager of this build; the other player screen uses its own

    Intent loadIntent() {

        // loadIntent, playlistIntent, loadedPlaylist and setBasePlaylist all use this class's
        // manager; Audioplayer_1597555488_e35946ab32 overrides all four together.
        return Audioplayer_1597555619_1021b7c3b8_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE);
    }

    Intent playlistIntent(String action) {

        // The action is the manager's prefix plus the given suffix, such as action.EXPAND; the
        // explicit class targets the manager service.
        return new Intent(Audioplayer_1597555619_1021b7c3b8_PlaylistManager.getPackagePrefix() + action,
                          null, this, Audioplayer_1597555619_1021b7c3b8_PlaylistManager.class);
    }

    Playlist loadedPlaylist() {

        // Read by the receiver after LOADED or EXPANDED.
        return Audioplayer_1597555619_1021b7c3b8_PlaylistManager.getLoadedPlaylist();
    }

    void setBasePlaylist(Playlist playlist) {

        Audioplayer_1597555619_1021b7c3b8_PlaylistManager.setLoadedPlaylist(playlist);
    }

    //endregion

    //region The callbacks of this build

    TrackDataFetcher.Callback trackDataCallback(AudioItem item) {

        // Each fetch gets a new callback bound to this activity and the tapped item.
        return new PlayTrackCallback(this, item);
    }

    TrackInfoCallback trackInfoCallback(AudioItem item) {

        return new ShowTrackInfo(this, item);
    }

    Runnable noTrackInfo(AudioItem item) {

        return new ShowTrackNameAndUrl(this, item);
    }

    Runnable trackInfoFailed() {

        return new ShowTrackInfoError(this);
    }

    String statusText() {

        // Set by PlayTrackCallback.onError; it is null until a fetch fails, and setText shows null
        // as empty.
        return errorMessage;
    }

    String trackInfoText() {

        // Fills R.string.track_info_text with name, title, artist, album, note and URL, in that
        // order.
        return getString(R.string.track_info_text, trackName, infoTitle, infoArtist, infoAlbum,
                         infoNote, trackUrl);
    }

    //endregion

    /**
     * The saved playlist was not there: sets a base playlist from the app's strings and has the
     * manager fill it from the app's string arrays and save it.
     */
    private void expandBasePlaylist() {

        // The base playlist is stored before EXPAND is sent.
        setBasePlaylist(new Playlist(getString(R.string.playlist_id),
                                     getString(R.string.playlist_title)));
        final Intent intent = playlistIntent("action.EXPAND");
        // Each array is passed by resource id, not by content.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // The expanded playlist is to be saved under PLAYLIST_FILE, the same file that loadIntent
        // reads.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist loaded) {

        // The adapter's count now comes from this playlist; loaded must be non-null, because its
        // title is read next.
        playlist = loaded;
        setTitle(loaded.title);
        tracksView.getAdapter().notifyDataSetChanged();
        // Also selects the cache file here, for the case where the service was bound first.
        selectCacheFile();
    }

    /**
     * Each playlist has a cache file of its own, selected once both are there.
     */
    private void selectCacheFile() {

        // For example, a playlist with id songs selects songs.cache.
        if (cacheService != null && playlist != null)
            cacheService.setCurrentFile(playlist.id + ".cache");
    }

    private void showStatus() {

        statusView.setText(statusText());
    }

    private void playTrack(AudioItem item) {

        // With no bound service, a tap does nothing.
        if (cacheService != null) {
            new TrackDataFetcher(this, cacheService).fetch(item.url, trackDataCallback(item));
            // Shows the status text held at this point; an AudioCache ERROR broadcast posts a
            // refresh later.
            showStatus();
        }
    }

    /**
     * Reads the tags of the track's cached file off the main thread, while dialog 3 shows.
     */
    private void showTrackInfo(AudioItem item) {

        // Dialog 3 shows at once; every path below removes it through one of the callbacks.
        showDialog(3);
        // An uncached track has no file to read, so only its name and URL are shown, posted to run
        // after this click.
        if (cacheService == null || !cacheService.isCached(item.url)) {
            statusView.post(noTrackInfo(item));
            return;
        }
        // The path and both callbacks are made on the main thread before the worker starts.
        final String path = cacheService.getFilePath(item.url);
        final TrackInfoCallback callback = trackInfoCallback(item);
        final Runnable failed = trackInfoFailed();
        new Thread(() -> {
            try {
                final TrackInfo info = TrackInfo.read(path);
                // The result goes back to the main thread, which owns the dialogs and views; a
                // null info still reaches onTrackInfo.
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                // Any IOException or RuntimeException from the read shows the error toast instead.
                runOnUiThread(failed);
            }
        }).start();
    }

    static void handleTrackData(Audioplayer_1597555619_1021b7c3b8 player, AudioItem item,
                                TrackData trackData) {

        player.startService(new Intent(player, AudioService.class)
                                .setData(Uri.fromFile(new File(trackData.path)))
                                .putExtra("com.teldedor.laguarmada.extra.FROM_URI", item.url));
    }

    static void clearTrackInfo(Audioplayer_1597555619_1021b7c3b8 player) {

        // Resets every inherited field that dialog 2 shows, so tags of the previous track do not
        // carry over.
        player.trackName = player.infoTitle = player.infoArtist = player.infoAlbum = "";
        player.infoNote = player.trackUrl = "";
        player.infoReady = false;
    }

    static void updateTrackInfoViews(Audioplayer_1597555619_1021b7c3b8 player) {

        // trackInfoText is virtual, so a subclass's format and fields are used.
        player.trackInfoView.setText(player.trackInfoText());
    }

    /**
     * Stops what the player plays.
     */
    static void resetPlayer(Audioplayer_1597555619_1021b7c3b8 player) {

        // Stopping AudioService makes it release its MediaPlayer in onDestroy.
        player.stopService(new Intent(player, AudioService.class));
    }

    /**
     * Plays the fetched track; a failed fetch's message becomes the status text.
     */
    static final class PlayTrackCallback implements TrackDataFetcher.Callback {

        final Audioplayer_1597555619_1021b7c3b8 player;
        final AudioItem item;

        PlayTrackCallback(Audioplayer_1597555619_1021b7c3b8 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackData(TrackData trackData) {
            // Receives the fetched file and starts playback through handleTrackData.
            Audioplayer_1597555619_1021b7c3b8.handleTrackData(this.player, this.item, trackData);
        }

        @Override
        public final void onError(String message, int status) {
            // Only OFFLINE and FAILED keep the message; all other errors are ignored.
            if ((status != TrackDataFetcher.OFFLINE) && (status != TrackDataFetcher.FAILED))
                return;
            // The message stays until the next OFFLINE or FAILED error replaces it.
            this.player.errorMessage = message;
        }
    }

    static final class ShowTrackInfo implements TrackInfoCallback {

        final Audioplayer_1597555619_1021b7c3b8 player;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1597555619_1021b7c3b8 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.player.removeDialog(3);
            Audioplayer_1597555619_1021b7c3b8.clearTrackInfo(this.player);
            // trackName holds the playlist's name for the track and infoTitle the file's own title
            // tag; with a null info, only the name and URL are shown.
            this.player.trackName = this.item.name;
            if (info != null) {
                this.player.infoTitle = info.title;
                this.player.infoArtist = info.artist;
                this.player.infoAlbum = info.album;
            } else {
                this.player.infoTitle  = "";
                this.player.infoArtist = "";
                this.player.infoAlbum  = "";
            }
            this.player.infoNote = "";
            this.player.trackUrl = this.item.url;
            Audioplayer_1597555619_1021b7c3b8.updateTrackInfoViews(this.player);
            this.player.infoReady = true;
            // Playback stops before the dialog opens.
            Audioplayer_1597555619_1021b7c3b8.resetPlayer(this.player);
            this.player.showDialog(2);
        }
    }

    static final class ShowTrackNameAndUrl implements Runnable {

        final Audioplayer_1597555619_1021b7c3b8 player;
        final AudioItem item;

        ShowTrackNameAndUrl(Audioplayer_1597555619_1021b7c3b8 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Runs on the main thread through the post in showTrackInfo; it sets the same fields as
         * ShowTrackInfo, but without tags.
         */
        public final void run() {
            this.player.removeDialog(3);
            Audioplayer_1597555619_1021b7c3b8.clearTrackInfo(this.player);
            Audioplayer_1597555619_1021b7c3b8.resetPlayer(this.player);
            this.player.trackName  = this.item.name;
            this.player.infoTitle  = "";
            this.player.infoArtist = "";
            this.player.infoAlbum  = "";
            this.player.infoNote   = "";
            this.player.trackUrl   = this.item.url;
            Audioplayer_1597555619_1021b7c3b8.updateTrackInfoViews(this.player);
            this.player.infoReady = true;
            this.player.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {

        final Audioplayer_1597555619_1021b7c3b8 player;

        ShowTrackInfoError(Audioplayer_1597555619_1021b7c3b8 player) {
            this.player = player;
        }

        /**
         * Leaves the fields as they were, and dialog 2 is not shown.
         */
        public final void run() {
            this.player.removeDialog(3);
            // Dialog 3 is closed before the toast appears.
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
