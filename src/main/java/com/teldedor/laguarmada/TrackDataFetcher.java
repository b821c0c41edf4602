package com.teldedor.laguarmada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teldedor.laguarmada.CacheItem.CacheState;

import java.io.File;

/**
 * Gets a track's file through the audio cache: a cached file at once, else a download, whose
 * DOWNLOADED or ERROR broadcast ends the fetch. Failures are reported with a status: FAILED when
 * the download fails, OFFLINE when the device has no network.
 */
public class TrackDataFetcher {

    public interface Callback {

        void onTrackData(TrackData trackData);

        void onError(String message, int status);
    }

    /**
     * Negative so they cannot be mistaken for a count or an HTTP status.
     */
    static final int FAILED = -1;
    static final int OFFLINE = -3;

    private final Context context;
    private final CacheObserver cache;

    TrackDataFetcher(Context context, CacheObserver cache) {

        this.context = context;
        this.cache = cache;
    }

    void fetch(final String url, final Callback callback) {

        // The cached flag alone is not enough: a file deleted since is downloaded again.
        if (cache.isCached(url) && new File(cache.getFilePath(url)).exists()) {
            // Called synchronously here. After a download, the callback comes from the receiver on
            // the main thread.
            callback.onTrackData(new TrackData(url, cache.getFilePath(url)));
            return;
        }
        // Checked only when a download is needed, so cached files play offline.
        if (!ConnectivityUtil.isConnected()) {
            callback.onError(context.getString(R.string.no_network), OFFLINE);
            return;
        }

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        final IntentFilter filter =
            new IntentFilter("com.teldedor.laguarmada.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.teldedor.laguarmada.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before download starts, so a result broadcast sent during download() is not
        // missed.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A download error carries its message as FILE and leaves the item in ERROR.
                if (intent.getAction().endsWith(".DOWNLOADED") &&
                    url.equals(intent.getStringExtra("com.teldedor.laguarmada.extra.FROM_URI")))
                    callback.onTrackData(new TrackData(url, intent.getStringExtra(
                        "com.teldedor.laguarmada.extra.TO_PATH")));
                else if (intent.getAction().endsWith(".ERROR") &&
                    cache.getCacheItem(url).state == CacheState.ERROR)
                    callback.onError(intent.getStringExtra("com.teldedor.laguarmada.extra.FILE"),
                                     FAILED);
                else
                    return;
                // Reached only for a result of this fetch; any other broadcast leaves the receiver
                // registered.
                broadcastManager.unregisterReceiver(this);
            }
        }, filter);
        cache.download(url);
    }
}
