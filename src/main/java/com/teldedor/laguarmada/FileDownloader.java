/*
 * Each request runs on the IntentService's one worker thread, in the order the requests arrive,
 * but a CANCEL is also seen at once on the main thread through onStartCommand. The cancelled set
 * is the state the two threads share: onStartCommand adds a URI, the copy loop in download checks
 * it between chunks, and onHandleIntent removes it when the queued CANCEL itself comes up. reply
 * builds every answer, and send delivers it in-process through LocalBroadcastManager.
 */
package com.teldedor.laguarmada;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI (http, https or file) to TO_PATH, one request at a time: DOWNLOADING, then
 * PROGRESS while it streams, then DOWNLOADED. A response typed as one of UNACCEPTABLE_MIME_TYPES,
 * or any failure, ends in ERROR with ERROR_MESSAGE. CANCEL stops that URI's download, which ends
 * in CANCELLED. A download that does not end in DOWNLOADED leaves no file behind. Every broadcast
 * carries the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.teldedor.laguarmada.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.teldedor.laguarmada.FileDownloader.broadcast.";
    /**
     * Limits PROGRESS to one per quarter second. Because reported starts at 0, the first chunk
     * always sends one, since now minus 0 is far above 250.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URIs whose download is to stop. CANCEL adds its URI on the main thread, and takes it out
     * again once every request queued before it has run.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {

        super("FileDownloader");
    }

    /**
     * An answer to a request: the given action with all of the request's extras.
     */
    static Intent reply(String action, Intent request) {

        final Intent intent = new Intent(action);
        // An intent's categories must all appear in a receiver's filter, so any listener for these
        // replies has to list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets receivers match a reply to its request by FROM_URI or TO_PATH.
        // A request with no extras gets a bare reply.
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread as soon as the request is started, not when its turn comes.
        // So a CANCEL reaches the set while an earlier download of the URI is still in its copy
        // loop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.teldedor.laguarmada.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String fromUri = intent.getStringExtra("com.teldedor.laguarmada.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By now every request queued before the CANCEL has run, so clearing the URI lets a
            // later download of it go ahead. Any download of it that started in between stopped at
            // its first chunk.
            cancelled.remove(fromUri);
            return;
        }

        final File file = new File(intent.getStringExtra("com.teldedor.laguarmada.extra.TO_PATH"));
        send(reply(BROADCAST_PREFIX + "DOWNLOADING", intent));
        Intent result;
        try {
            // An existing file is answered DOWNLOADED without touching the network, unless
            // OVERWRITE is set.
            if (intent.getBooleanExtra("com.teldedor.laguarmada.extra.OVERWRITE", false) ||
                !file.exists())
                result = download(intent, fromUri, file);
            else
                result = reply(BROADCAST_PREFIX + "DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // A malformed URL, an HTTP error or an unacceptable type thrown by download all end up
            // here. getMessage() may be null, so toString() stands in for it.
            result = reply(BROADCAST_PREFIX + "ERROR", intent);
            result.putExtra("com.teldedor.laguarmada.extra.ERROR_MESSAGE",
                            e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // CANCELLED and ERROR both delete the file. With OVERWRITE set, a failed refetch removes
        // the old file too.
        if (!result.getAction().endsWith("DOWNLOADED"))
            file.delete();
        send(result);
    }

    private Intent download(Intent request, String fromUri, File file) throws IOException {

        // A file: URI gives a plain URLConnection, so the status check and disconnect below do not
        // apply to it.
        final URLConnection connection = new URL(fromUri).openConnection();
        final String accept = request.getStringExtra("com.teldedor.laguarmada.extra.ACCEPT_HEADER");
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        try {
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                // A 404, for example, throws "404 Not Found" with its message, and this happens
                // before any file is opened.
                if (http.getResponseCode() >= 400)
                    throw new IOException(http.getResponseCode() + " " + http.getResponseMessage());
            }
            final String type = connection.getContentType();
            final List<String> unacceptables = request.getStringArrayListExtra(
                "com.teldedor.laguarmada.extra.UNACCEPTABLE_MIME_TYPES");
            // The type's parameters and case are dropped first, so "text/html; charset=utf-8"
            // becomes "text/html". The list must therefore hold lower-case bare types.
            if (type != null && unacceptables != null &&
                unacceptables.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable MIME type " + type + " for " + fromUri);

            // This is -1 when the length is unknown, and it is passed on unchanged as TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long bytes = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    // Cancel is checked only after a read returns, so a blocked read is not cut
                    // short. Returning here closes both streams before onHandleIntent deletes the
                    // file.
                    if (cancelled.contains(fromUri))
                        return reply(BROADCAST_PREFIX + "CANCELLED", request);
                    out.write(buffer, 0, read);
                    bytes += read;
                    final long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
                        reported = now;
                        final Intent progress = reply(BROADCAST_PREFIX + "PROGRESS", request);
                        progress.putExtra("com.teldedor.laguarmada.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.teldedor.laguarmada.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            return reply(BROADCAST_PREFIX + "DOWNLOADED", request);
        } finally {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    private void send(Intent intent) {

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
