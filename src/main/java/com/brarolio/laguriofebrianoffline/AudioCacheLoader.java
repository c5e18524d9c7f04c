/*
 * Handles one request at a time on the IntentService worker thread. It reads the named cache file
 * and publishes the map unless the service was destroyed meanwhile. It then reports the outcome as
 * a local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.brarolio.laguriofebrianoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map that it puts under that name with
 * AudioCacheService.putMap.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * onDestroy sets this on the main thread while the worker reads it, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brarolio.laguriofebrianoffline.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // Checked after the load, so a map read for a service that is already gone is not
            // published.
            if (this.destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.brarolio.laguriofebrianoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, FILENAME included, so receivers can tell which file the
        // result is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }
}
