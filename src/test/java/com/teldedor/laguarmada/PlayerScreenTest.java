/*
 * Drives the player screens under Robolectric through the Host rule. Each test saves a playlist,
 * launches a screen with the cache service bound, then taps or long presses rows of its track
 * list. It then waits on host.await while the service threads and the main looper settle. Taps
 * fetch from a loopback HttpServer that tearDown stops, and long presses read tags that
 * ShadowMediaMetadataRetriever is primed with. The last test checks ColumnGridLayoutManager on its
 * own.
 */
package com.teldedor.laguarmada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Rule
    public final Host host = new Host();

    private HttpServer server;

    @After
    public void tearDown() {

        // Only the tests that serve a file set server; stop(0) closes it with no grace period for
        // exchanges still open.
        if (server != null)
            server.stop(0);
    }

    /**
     * Opens the screen on a saved playlist of tracks named T0, T1, ... with the given URLs.
     */
    private <T extends Audioplayer_1597555619_1021b7c3b8> T open(Class<T> type, String... urls)
        throws Exception {

        // The playlist is written before launch so the file is already there when the screen
        // starts.
        final Playlist playlist = new Playlist("test", "Test");
        for (int i = 0; i < urls.length; i++)
            playlist.tracks.add(new AudioItem("T" + i, urls[i], "", "music"));
        new Playlist.PlaylistStore(playlist).write(host.app, Audioplayer_1597555619_1021b7c3b8.PLAYLIST_FILE);
        final T screen = host.launch(type);
        // Both checks are needed: cacheService is set only once the bind is delivered, and the
        // rows appear only once the list lays out, so each needs the looper idled; three URLs mean
        // the wait ends at three children.
        host.await(() -> screen.cacheService != null && screen.tracksView.getChildCount() == urls.length);
        return screen;
    }

    /**
     * Taps the track, whose file the loopback server serves, and waits until AudioService plays.
     */
    private void tapPlays(Class<? extends Audioplayer_1597555619_1021b7c3b8> type) throws Exception {

        // 5000 zero bytes with no hold, so the whole body goes out in one response.
        server = Host.serve("audio/ogg", new byte[5000], null);
        final String url = Host.url(server, "/song.ogg");
        final Audioplayer_1597555619_1021b7c3b8 screen = open(type, url);
        final String path = screen.cacheService.getFilePath(url);
        // ShadowMediaPlayer can only prepare a data source it has media info for, so the cached
        // file's path is registered with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                                       new ShadowMediaPlayer.MediaInfo(1000, 0));

        screen.tracksView.getChildAt(0).performClick();
        host.await(() -> host.service(AudioService.class).player != null &&
            host.service(AudioService.class).player.isPlaying());
        // The player is expected to get the cache path rather than the URL, and a length of 5000
        // shows the whole body was saved.
        assertEquals(DataSource.toDataSource(path),
                     shadowOf(host.service(AudioService.class).player).getDataSource());
        assertEquals(5000, new File(path).length());
    }

    /**
     * Long presses each track: one cached with tags, one not cached, one whose tags can't be read.
     * Returns the text that dialog 2 showed for the first two.
     */
    private String[] longPresses(Class<? extends Audioplayer_1597555619_1021b7c3b8> type) throws Exception {

        // Nothing is fetched here: urls 0 and 2 get one-byte files and a cached flag set by hand,
        // and url 1 stays uncached.
        final String[] urls = {"http://127.0.0.1:9/tagged.mp3", "http://127.0.0.1:9/away.mp3",
            "http://127.0.0.1:9/broken.mp3"};
        final Audioplayer_1597555619_1021b7c3b8 screen = open(type, urls);
        for (String url : new String[] {urls[0], urls[2]}) {
            final File file = new File(screen.cacheService.getFilePath(url));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] {1});
            screen.cacheService.setItemFlag(url, true);
        }
        final String tagged = screen.cacheService.getFilePath(urls[0]);
        // The tagged file gets a title, artist and genre but no album.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        // The broken file's path makes the retriever throw, which the third long press relies on.
        ShadowMediaMetadataRetriever.addException(
            DataSource.toDataSource(screen.cacheService.getFilePath(urls[2])),
            new IllegalArgumentException("unreadable"));

        final String[] shown = new String[2];
        for (int i = 0; i < 2; i++) {
            screen.tracksView.getChildAt(i).performLongClick();
            // The wait skips any ProgressDialog that is the latest dialog, so it ends only on the
            // info dialog.
            host.await(() -> ShadowDialog.getLatestDialog() != null &&
                ShadowDialog.getLatestDialog().isShowing() &&
                !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            shown[i] = screen.trackInfoView.getText().toString();
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The third track's retriever exception is expected to end in a toast rather than a
        // dialog.
        screen.tracksView.getChildAt(2).performLongClick();
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info),
                     ShadowToast.getTextOfLatestToast());
        return shown;
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {

        tapPlays(Audioplayer_1597555619_1021b7c3b8.class);
    }

    @Test
    public void aFailedFetchShowsItsMessage() throws Exception {

        server = Host.serve("text/html", "<html/>".getBytes(), null);
        final Audioplayer_1597555619_1021b7c3b8 screen =
            open(Audioplayer_1597555619_1021b7c3b8.class, Host.url(server, "/page"));
        screen.tracksView.getChildAt(0).performClick();
        host.await(() -> screen.statusView.getText().toString().contains("text/html"));
        assertTrue(screen.errorMessage.contains("text/html"));
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {

        final String[] shown = longPresses(Audioplayer_1597555619_1021b7c3b8.class);
        // Only the start of the tagged text is checked, leaving the lines after the artist free;
        // the uncached track shows empty fields and then its URL after a blank line.
        assertTrue(shown[0], shown[0].startsWith("T0\nTitle: Dawn\nArtist: Ann\n"));
        assertEquals("T1\nTitle: \nArtist: \nAlbum: \n\nhttp://127.0.0.1:9/away.mp3", shown[1]);
    }

    @Test
    public void theOtherScreenPlaysAndShowsTheTrackInfo() throws Exception {

        tapPlays(Audioplayer_1597555488_e35946ab32.class);
        final String[] shown = longPresses(Audioplayer_1597555488_e35946ab32.class);
        // This screen lists artist, album and genre with no title, so the tagged track's missing
        // album comes out empty.
        assertTrue(shown[0], shown[0].startsWith("T0\nArtist: Ann\nAlbum: \nGenre: Folk\n"));
        assertEquals("T1\nArtist: \nAlbum: \nGenre: \n\nhttp://127.0.0.1:9/away.mp3", shown[1]);
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void aViewWiderThanTheScreenGetsMoreColumns() {

        // The qualifiers give a screen 1080 dp wide at mdpi, which is 1080 px, so the 1600 px view
        // is wider than the screen; asked for 2 columns, the manager is expected to settle on 3
        // once the looper runs layout.
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final RecyclerView view = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        final FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(1600, 400));
        activity.setContentView(root);
        view.setLayoutManager(manager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());

        // Attached again, it still starts from the count asked for.
        root.removeView(view);
        root.addView(view, new FrameLayout.LayoutParams(1600, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }
}
