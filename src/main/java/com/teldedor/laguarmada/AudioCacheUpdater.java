package com.teldedor.laguarmada;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teldedor.laguarmada.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the current one: SET_DOWNLOADED flags KEY
 * as cached and DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered one, else the one
 * saved in that file), saves that map and answers SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {

        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Any other action is dropped with no answer.
        if (intent == null ||
            !"com.teldedor.laguarmada.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        AudioCacheSaver.startForeground(this);
        final String fileName =
            intent.getStringExtra("com.teldedor.laguarmada.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.teldedor.laguarmada.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    // A file that exists but fails to read jumps to ERROR before the write, so it
                    // is not overwritten.
                    cache = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // No saved file: start from an empty map of the default size.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Two setters, so a listener on a registered map hears two changes.
            cache.setFlag(key, true);
            cache.setState(key, CacheState.DOWNLOADED);
            cache.write(this, fileName);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            FileDownloader.reply("com.teldedor.laguarmada.AudioCacheUpdater.broadcast." + result,
                                 intent));
    }
}
