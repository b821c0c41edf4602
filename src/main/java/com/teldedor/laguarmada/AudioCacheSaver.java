package com.teldedor.laguarmada;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's file of that name
 * and answers SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater shows its notification with this same id through startForeground.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService shows its notification while it works, on the
     * channel AudioCacheService made.
     */
    static void startForeground(Service service) {

        service.startForeground(NOTIFICATION_ID,
                                new NotificationCompat.Builder(service, "audio_cache")
                                    .setContentTitle(service.getString(
                                        R.string.audio_manager_notification_channel))
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        // Comes before the write: a service started with startForegroundService has to call
        // startForeground soon.
        startForeground(this);
        final String fileName = intent.getStringExtra("com.teldedor.laguarmada.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // With no registered map the answer is ERROR and the saved file is left untouched.
        if (cache != null) {
            try {
                cache.write(this, fileName);
                result = "SAVED";
            } catch (IOException ignore) {
            }
        }
        // true also removes the notification. The answer follows.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            FileDownloader.reply("com.teldedor.laguarmada.AudioCacheSaver.broadcast." + result,
                                 intent));
    }
}
