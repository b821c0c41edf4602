/*
 * Robolectric tests that drive AudioCacheService through its methods and start intents, then check
 * its answers in the broadcasts collected in received. setUp takes the service from the Host rule
 * and records both the cache's own broadcasts and FileDownloader's. Most tests then select a fresh
 * cache file and wait with host.await until a broadcast shows up. Download tests serve bytes from
 * a local HttpServer, which tearDown stops. A held download waits on a CountDownLatch, so a test
 * can act while the transfer is still under way.
 */
package com.teldedor.laguarmada;

import static com.teldedor.laguarmada.Host.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.teldedor.laguarmada.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Start actions are made from BROADCAST by swapping "broadcast" for "action". For example,
     * this prefix plus DOWNLOAD becomes "com.teldedor.laguarmada.AudioCache.action.DOWNLOAD".
     */
    private static final String BROADCAST = "com.teldedor.laguarmada.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.teldedor.laguarmada.FileDownloader.broadcast.";
    private static final String EXTRA = "com.teldedor.laguarmada.extra.";
    /**
     * This serves only as a cache key and as a base for more keys such as URL + "2"; no test here
     * downloads it.
     */
    private static final String URL = "http://127.0.0.1:9/audio/one.mp3";

    @Rule
    public final Host host = new Host();

    private AudioCacheService service;
    private List<Intent> received;
    private HttpServer server;

    @Before
    public void setUp() {

        service = host.service(AudioCacheService.class);
        // FileDownloader's actions are recorded too, so tests can see the steps beneath a cache
        // download, such as DOWNLOADING and PROGRESS.
        received = host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED",
                               BROADCAST + "LOADED", BROADCAST + "DELETED", BROADCAST + "ERROR",
                               BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                               DOWNLOADER + "DOWNLOADING", DOWNLOADER + "PROGRESS",
                               DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR");
    }

    @After
    public void tearDown() {

        // Only the download tests start a server.
        if (server != null)
            server.stop(0);
    }

    /**
     * Selects a cache file that has no saved file yet, as the loader finds.
     */
    private void select(String fileName) throws Exception {

        received.clear();
        service.setCurrentFile(fileName);
        // The service answers a cache file that does not exist yet with ERROR. Clearing before and
        // after keeps that answer out of the finds that follow.
        host.await(() -> find(received, BROADCAST + "ERROR") != null);
        received.clear();
    }

    private File createFile(String fromUri) throws Exception {

        // Using the path the service assigns to the URI means the service's own deletes and checks
        // reach this file.
        final File file = new File(service.getFilePath(fromUri));
        file.getParentFile().mkdirs();
        // Three bytes are enough, since only whether the file exists is tested.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void savedEntriesAreLoadedByANewInstance() throws Exception {

        // An entry set before the first file is selected is kept in that file.
        service.setItemCountAndState(URL, 3, CacheState.DOWNLOADED);
        // The entry set before this select is kept, which is why count 3 is read back below.
        select("saved.cache");
        assertEquals(3, service.getCacheItem(URL).count);
        service.setItemFlag(URL, true);
        // ONLY_IF_CHANGED still saves here because setItemFlag changed an entry after the select.
        host.app.startService(new Intent(BROADCAST.replace("broadcast", "action") + "SAVE_CACHE", null,
                                         host.app, AudioCacheService.class)
                                  .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.await(() -> find(received, BROADCAST + "SAVED") != null);

        AudioCacheService.registerCache("saved.cache", null);
        // A fresh instance has nothing in memory, so everything it reports about URL must come
        // from the saved file.
        final ServiceController<AudioCacheService> second =
            Robolectric.buildService(AudioCacheService.class).create();
        second.get().setCurrentFile("saved.cache");
        host.await(() -> find(received, BROADCAST + "LOADED") != null);
        assertTrue(second.get().isCached(URL));
        assertEquals(3, second.get().getCacheItem(URL).count);
        assertEquals(CacheState.DOWNLOADED, second.get().getCacheItem(URL).state);
        second.destroy();
    }

    @Test
    public void mergeTakesInAnotherSavedCacheAndDeletesIt() throws Exception {

        // A map written straight to disk, with capacity 10 and no listener, stands in for another
        // list's saved cache.
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFlag(URL + "2", true);
        other.write(host.app, "other.cache");
        select("current.cache");
        service.setItemFlag(URL, true);

        // LOADED means the merge has read the other file. URL, set before the merge, and URL +
        // "2", from the file, must both be present afterwards.
        service.mergeCache("other.cache");
        host.await(() -> find(received, BROADCAST + "LOADED") != null);
        assertTrue(service.isCached(URL));
        assertTrue(service.isCached(URL + "2"));
        host.await(() -> !host.app.getFileStreamPath("other.cache").exists());

        // Marked not found: it is not asked for again.
        service.mergeCache("other.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void deleteAnswersDeletedOrAnError() throws Exception {

        select("delete.cache");
        final File file = createFile(URL);
        service.setItemFlag(URL, true);
        // true means a delete was started; its outcome comes later as DELETED or ERROR.
        assertTrue(service.deleteCachedFile(URL));
        host.await(() -> find(received, BROADCAST + "DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(URL));

        // A folder that holds a file can't be deleted as a file.
        final File folder = new File(service.getFilePath(URL + "2"));
        // mkdirs creates both the URI's path and a child inside it, so the path is a non-empty
        // folder.
        assertTrue(new File(folder, "inside").mkdirs());
        service.setItemFlag(URL + "2", true);
        assertTrue(service.deleteCachedFile(URL + "2"));
        host.await(() -> find(received, BROADCAST + "ERROR") != null);
        // The error message names the path that could not be deleted.
        assertEquals("Unable to delete " + folder.getPath(),
                     find(received, BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A URI that is not in the cache starts no delete and answers false.
        assertFalse(service.deleteCachedFile("http://127.0.0.1:9/not/cached"));

        // A delete that ends after the service is destroyed still answers.
        final File last = createFile(URL + "3");
        service.setItemFlag(URL + "3", true);
        // Clearing here means the DELETED awaited below can only be this last delete's answer.
        received.clear();
        assertTrue(service.deleteCachedFile(URL + "3"));
        service.onDestroy();
        host.await(() -> find(received, BROADCAST + "DELETED") != null);
        assertFalse(last.exists());
    }

    @Test
    public void aSetterAnswersStatusChange() throws Exception {

        // No cache file is selected in this test, and the status change is still broadcast.
        service.setState(URL, CacheState.QUEUED);
        host.await(() -> find(received, BROADCAST + "STATUS_CHANGE") != null);
        final Intent change = find(received, BROADCAST + "STATUS_CHANGE");
        // STATUS carries the state's name and FILE carries the key.
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(URL, change.getStringExtra(EXTRA + "FILE"));
        assertTrue(service.hasItem(URL));
    }

    @Test
    public void pastCapacityTheOldestEntrysFileIsDeleted() throws Exception {

        final File oldest = createFile(URL);
        service.setItemFlag(URL, true);
        // With a default size of N, URL plus URL0 to URL(N-1) make N + 1 entries, one past
        // capacity. So URL, the oldest, is dropped.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setItemFlag(URL + i, true);
        // The file is already gone when the loop returns; only the DELETED broadcast is awaited.
        assertFalse(oldest.exists());
        assertFalse(service.hasItem(URL));
        host.await(() -> find(received, BROADCAST + "DELETED") != null);
        assertEquals(URL, find(received, BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void downloadStoresTheServedFileAndSendsTheAutoplayIntent() throws Exception {

        final byte[] body = new byte[100_000];
        // The non-zero last byte makes a truncated file fail the comparison. 100_000 bytes exceeds
        // FileDownloader's 64 KiB buffer, so the copy takes at least two reads.
        body[99_999] = 7;
        server = Host.serve("audio/mpeg", body, null);
        final String url = Host.url(server, "/one.mp3");
        select("download.cache");
        // With AUTOPLAY set, the service is to fire this. The test then looks for test.AUTOPLAY
        // among the app's broadcasts.
        final PendingIntent autoplay = PendingIntent.getBroadcast(
            host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(BROADCAST.replace("broadcast", "action") + "DOWNLOAD", null,
                                         host.app, AudioCacheService.class)
                                  .putExtra(EXTRA + "FROM_URI", url)
                                  .putExtra(EXTRA + "AUTOPLAY", true)
                                  .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.await(() -> find(received, BROADCAST + "DOWNLOADED") != null);

        assertNotNull(find(received, DOWNLOADER + "DOWNLOADING"));
        // FileDownloader always reports progress for the first chunk, since its last-report time
        // starts at zero.
        assertNotNull(find(received, DOWNLOADER + "PROGRESS"));
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                                     .anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));

        // The file is now cached, so download still answers true but replies ALREADY_IN_CACHE, and
        // the service leaves the foreground.
        assertTrue(service.download(url));
        host.await(() -> find(received, BROADCAST + "ALREADY_IN_CACHE") != null);
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE fetches the served file again.
        body[99_999] = 8;
        // The expected last byte is now 8, so a kept copy ending in 7 would fail the comparison
        // below.
        received.clear();
        host.app.startService(new Intent(BROADCAST.replace("broadcast", "action") + "DOWNLOAD", null,
                                         host.app, AudioCacheService.class)
                                  .putExtra(EXTRA + "FROM_URI", url)
                                  .putExtra(EXTRA + "OVERWRITE", true));
        host.await(() -> find(received, BROADCAST + "DOWNLOADED") != null);
        assertArrayEquals(body, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
    }

    @Test
    public void anUnacceptableTypeEndsInAnErrorAndNoFile() throws Exception {

        // FileDownloader drops the parameter after ';' before it matches the type against its
        // unacceptable list.
        server = Host.serve("text/html; charset=utf-8", "<html/>".getBytes(), null);
        final String url = Host.url(server, "/page");
        select("html.cache");
        assertTrue(service.download(url));
        host.await(() -> find(received, BROADCAST + "ERROR") != null);

        // The failed download leaves the entry in ERROR, and FileDownloader deletes what it wrote.
        assertEquals(CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        // The downloader's ERROR_MESSAGE quotes the full type, so the check looks for the bare
        // type inside it.
        assertTrue(find(received, DOWNLOADER + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE")
                                                       .contains("text/html"));
    }

    /**
     * Starts a download for the given cache file, which the server holds halfway until hold
     * opens.
     */
    private String startHeldDownload(CountDownLatch hold, String fileName) throws Exception {

        // The body is larger than three of FileDownloader's 64 KiB buffers, so the copy loop goes
        // round several times once hold opens.
        server = Host.serve("audio/mpeg", new byte[200_000], hold);
        final String url = Host.url(server, "/held.mp3");
        select(fileName);
        service.download(url);
        // Waiting for DOWNLOADING lets the test act while the transfer is still open.
        host.await(() -> service.getCacheItem(url).state == CacheState.DOWNLOADING);
        return url;
    }

    @Test
    public void cancelDownloadAnswersCancelled() throws Exception {

        final CountDownLatch hold = new CountDownLatch(1);
        final String url = startHeldDownload(hold, "cancel.cache");

        // The cancel has to reach the downloader before hold opens. If the rest of the body were
        // released first, the copy could end in DOWNLOADED.
        service.cancelDownload(url);
        host.deliver();
        hold.countDown();
        host.await(() -> find(received, DOWNLOADER + "CANCELLED") != null);
        assertEquals(CacheState.CANCELLED, service.getCacheItem(url).state);
        // FileDownloader removes the partly written file of a cancelled download.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void anotherListsDownloadIsRecordedInItsSavedCache() throws Exception {

        final CountDownLatch hold = new CountDownLatch(1);
        final String url = startHeldDownload(hold, "first.cache");

        // Switching files while the download is held saves first.cache, and the service answers
        // SAVED.
        service.setCurrentFile("second.cache");
        host.await(() -> find(received, BROADCAST + "SAVED") != null);
        hold.countDown();
        host.await(() -> find(received, BROADCAST + "DOWNLOADED") != null);
        // The current map no longer holds the URL, yet the saved first.cache records its download
        // as DOWNLOADED.
        assertFalse(service.hasItem(url));
        assertTrue(AudioCacheMap.read(host.app, "first.cache").hasFile(url));
        assertEquals(CacheState.DOWNLOADED,
                     AudioCacheMap.read(host.app, "first.cache").getState(url));
    }
}
