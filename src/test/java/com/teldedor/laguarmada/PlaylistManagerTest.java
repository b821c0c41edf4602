/*
 * Tests the playlist manager services through the Host rule, reaching them only by intents and
 * local broadcasts. expandSaveAndLoad runs EXPAND with saving on, then checks that AudioService
 * names a track from the result. It then clears the manager's playlist and LOADs the saved file.
 * Three tests feed it each manager class's prefix, accessors, load intent and the field expected
 * to survive. Two further tests check the STATUS extra of the NOT_FOUND, ERROR_LOADING, STALE,
 * CANCELLED_LOADING and ERROR_SAVING answers.
 */
package com.teldedor.laguarmada;

import static com.teldedor.laguarmada.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key is this prefix plus a name, and the same prefix serves all three manager
     * classes.
     */
    private static final String EXTRA = "com.teldedor.laguarmada.PlaylistManager.extra.";

    @Rule
    public final Host host = new Host();

    /**
     * EXPANDs a base playlist from the app's arrays and saves it, then LOADs that file: the same
     * tracks, and the data field that the build copies, come back.
     */
    private void expandSaveAndLoad(Class<? extends Service> manager, String prefix,
                                   Consumer<Playlist> setBase, Supplier<Playlist> loaded,
                                   Intent load, Function<Playlist, String> carried) throws Exception {

        // Recording starts before the first startService, so no answer can go unrecorded.
        final List<Intent> received = host.record(prefix + "broadcast.PLAYLIST_EXPANDED",
                                                  prefix + "broadcast.PLAYLIST_SAVED",
                                                  prefix + "broadcast.PLAYLIST_LOADED");
        final Playlist base = new Playlist("base", "Base");
        // All three fields get the same marker, so each manager class can be checked on the one
        // field it keeps, picked by carried.
        base.album = base.author = base.secretKey = "carried";
        setBase.accept(base);
        // With SAVE_AFTER_EXPANDING the one intent is answered by both EXPANDED and SAVED; only
        // SAVED is awaited, and EXPANDED must already be recorded by then.
        host.app.startService(new Intent(prefix + "action.EXPAND", null, host.app, manager)
                                  .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                                  .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                                  .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                                  .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                                  .putExtra(EXTRA + "FILENAME", "list")
                                  .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.await(() -> find(received, prefix + "broadcast.PLAYLIST_SAVED") != null);
        assertNotNull(find(received, prefix + "broadcast.PLAYLIST_EXPANDED"));
        final String[] files = host.app.getResources().getStringArray(R.array.track_files);

        // AudioService names what it plays from the expanded playlist.
        final File track = new File(host.app.getFilesDir(), "track");
        // AudioService plays a local file but is handed files[1] as FROM_URI; its last log line
        // must name that URL's title from the expanded playlist, the same River checked on the
        // loaded list below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getPath()),
                                       new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.app.startService(new Intent(host.app, AudioService.class).setData(Uri.fromFile(track))
                                  .putExtra("com.teldedor.laguarmada.extra.FROM_URI", files[1]));
        // deliver alone is enough here, since the log is read right after onStartCommand returns,
        // with no looper run.
        host.deliver();
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AudioService");
        assertEquals("Playing River", logs.get(logs.size() - 1).msg);

        // With the playlist cleared, whatever comes back from LOAD can only have come from the
        // file saved as list.
        setBase.accept(null);
        host.app.startService(load);
        host.await(() -> find(received, prefix + "broadcast.PLAYLIST_LOADED") != null);
        final Playlist playlist = loaded.get();
        assertEquals("base", playlist.id);
        assertEquals("carried", carried.apply(playlist));
        // Count, URL and name all come from the app's arrays, which the base never held, so the
        // expanded tracks are what was saved.
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[1], playlist.tracks.get(1).url);
        assertEquals("River", playlist.tracks.get(1).name);
    }

    @Test
    public void fullestBuildExpandsSavesAndLoads() throws Exception {

        expandSaveAndLoad(Audioplayer_1597555619_1021b7c3b8_PlaylistManager.class,
                          Audioplayer_1597555619_1021b7c3b8_PlaylistManager.getPackagePrefix(),
                          Audioplayer_1597555619_1021b7c3b8_PlaylistManager::setLoadedPlaylist,
                          Audioplayer_1597555619_1021b7c3b8_PlaylistManager::getLoadedPlaylist,
                          Audioplayer_1597555619_1021b7c3b8_PlaylistManager.buildLoadIntent(host.app, "list"),
                          playlist -> playlist.album);
    }

    @Test
    public void build1597555488ExpandsSavesAndLoads() throws Exception {

        expandSaveAndLoad(Audioplayer_1597555488_e35946ab32_PlaylistManager.class,
                          Audioplayer_1597555488_e35946ab32_PlaylistManager.getActionPrefix(),
                          Audioplayer_1597555488_e35946ab32_PlaylistManager::setCurrentPlaylist,
                          Audioplayer_1597555488_e35946ab32_PlaylistManager::getCurrentPlaylist,
                          Audioplayer_1597555488_e35946ab32_PlaylistManager.createLoadIntent(host.app, "list"),
                          playlist -> playlist.secretKey);
    }

    @Test
    public void build1597555411ExpandsSavesAndLoads() throws Exception {

        expandSaveAndLoad(Audioplayer_1597555411_9dfedaf877_PlaylistManager.class,
                          Audioplayer_1597555411_9dfedaf877_PlaylistManager.getActionPrefix(),
                          Audioplayer_1597555411_9dfedaf877_PlaylistManager::setLoadedPlaylist,
                          Audioplayer_1597555411_9dfedaf877_PlaylistManager::getLoadedPlaylist,
                          Audioplayer_1597555411_9dfedaf877_PlaylistManager.createLoadIntent(host.app, "list"),
                          playlist -> playlist.author);
    }

    @Test
    public void loadAnswersNotFoundErrorStaleOrCancelled() throws Exception {

        final String prefix = Audioplayer_1597555619_1021b7c3b8_PlaylistManager.getPackagePrefix();
        final List<Intent> received = host.record(prefix + "broadcast.PLAYLIST_NOT_LOADED",
                                                  prefix + "broadcast.ERROR");
        // Each call clears the list, starts one LOAD and returns the STATUS of the first answer;
        // await's checked exception is wrapped because Function cannot throw it.
        final Function<String, String> load = filename -> {
            received.clear();
            host.app.startService(new Intent(prefix + "action.LOAD", null, host.app,
                                             Audioplayer_1597555619_1021b7c3b8_PlaylistManager.class)
                                      .putExtra(EXTRA + "FILENAME", filename)
                                      .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            try {
                host.await(() -> !received.isEmpty());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return received.get(0).getStringExtra(EXTRA + "STATUS");
        };

        assertEquals("NOT_FOUND", load.apply("missing"));
        // Two bytes that are not a saved playlist make the load answer ERROR_LOADING.
        Files.write(host.app.getFileStreamPath("broken").toPath(), new byte[] {1, 2});
        assertEquals("ERROR_LOADING", load.apply("broken"));
        new Playlist.PlaylistStore(new Playlist("old", "Old")).write(host.app, "old");
        // The 5 ms sleep puts the fresh file past the 1 ms MAX_AGE_MILLISECS each load passes, so
        // it answers STALE.
        Thread.sleep(5);
        assertEquals("STALE", load.apply("old"));

        // CANCEL is queued ahead of the next LOAD, and host.deliver hands intents over in order;
        // that load must answer CANCELLED_LOADING on the ERROR broadcast and leave nothing
        // loading.
        host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app,
                                         Audioplayer_1597555619_1021b7c3b8_PlaylistManager.class));
        assertEquals("CANCELLED_LOADING", load.apply("old"));
        assertEquals(prefix + "broadcast.ERROR", received.get(0).getAction());
        assertFalse(Audioplayer_1597555619_1021b7c3b8_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void saveWithNoPlaylistAnswersErrorSaving() throws Exception {

        final String prefix = Audioplayer_1597555619_1021b7c3b8_PlaylistManager.getPackagePrefix();
        final List<Intent> received = host.record(prefix + "broadcast.ERROR");
        // With no playlist held, SAVE has nothing to write: the status must be both broadcast and
        // stored, where readStatus finds it, and no file named list may appear.
        Audioplayer_1597555619_1021b7c3b8_PlaylistManager.setLoadedPlaylist(null);
        host.app.startService(new Intent(prefix + "action.SAVE", null, host.app,
                                         Audioplayer_1597555619_1021b7c3b8_PlaylistManager.class)
                                  .putExtra(EXTRA + "FILENAME", "list"));
        host.await(() -> !received.isEmpty());
        assertEquals("ERROR_SAVING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING,
                     Audioplayer_1597555619_1021b7c3b8_PlaylistManager.readStatus(host.app));
        assertFalse(host.app.getFileStreamPath("list").exists());
    }
}
