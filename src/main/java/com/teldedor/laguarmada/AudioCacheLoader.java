package com.teldedor.laguarmada;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the saved cache named by FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR. Each answer
 * carries the request's extras, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String fileName = intent.getStringExtra("com.teldedor.laguarmada.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // Sent on every outcome caught above, with the request's extras, so the sender can match
        // the answer to its request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            FileDownloader.reply("com.teldedor.laguarmada.AudioCacheLoader.broadcast." + result,
                                 intent));
    }
}
