package com.teldedor.laguarmada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start, as the README runs it: the launcher screen opens, the host runs the services
 * it starts and binds, and the screen shows the base playlist expanded from the app's arrays. It
 * prints what the screen shows and writes a picture of it to target/player.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void startShowsThePlaylistsTracks() throws Exception {

        final Audioplayer_1597555619_1021b7c3b8 screen =
            host.launch(Audioplayer_1597555619_1021b7c3b8.class);
        // Loading and expanding run on the host, so the test waits until all three tracks are
        // shown.
        host.await(() -> screen.tracksView.getChildCount() == 3);

        System.out.println("Screen: " + screen.getTitle());
        System.out.println("Status: " + screen.statusView.getText());
        for (int i = 0; i < screen.tracksView.getChildCount(); i++)
            System.out.println("Track:  " + ((TextView) screen.tracksView.getChildAt(i)).getText());
        final View view = screen.getWindow().getDecorView();
        // The decor view must be laid out first: a zero width or height makes createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                                                  Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // target/ is relative to the working directory and must already exist, or the stream fails
        // to open.
        try (OutputStream out = new FileOutputStream("target/player.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals("Morning", ((TextView) screen.tracksView.getChildAt(0)).getText().toString());
        // Starting also saves the playlist file and registers the base.cache cache.
        assertTrue(new File(screen.getFilesDir(), "playlist").exists());
        assertTrue(AudioCacheService.getCache("base.cache") != null);
    }
}
