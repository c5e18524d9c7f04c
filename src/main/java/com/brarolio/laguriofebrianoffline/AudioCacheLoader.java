package com.brarolio.laguriofebrianoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's private files into a map, which it puts under that
 * name with AudioCacheService.putMap.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.brarolio.laguriofebrianoffline.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    /** Set when the service is stopped; a map read after that is dropped. */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (filename == null || filename.length() == 0) {
            broadcast("ERROR", filename, merge);
            return;
        }
        AudioCacheMap map;
        try {
            synchronized (AudioCacheMap.class) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    map = AudioCacheMap.read(in, null);
                } finally {
                    in.close();
                }
            }
        } catch (FileNotFoundException notFound) {
            broadcast("FILE_NOT_FOUND", filename, merge);
            return;
        } catch (IOException | RuntimeException exception) {
            broadcast("ERROR", filename, merge);
            return;
        }
        if (this.destroyed) {
            broadcast("CANCELLED", filename, merge);
            return;
        }
        AudioCacheService.putMap(filename, map);
        broadcast("LOADED", filename, merge);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    private void broadcast(String name, String filename, boolean merge) {
        Intent intent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
