package com.brarolio.laguriofebrianoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in AUDIO_CACHE_FILENAME. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brarolio.laguriofebrianoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brarolio.laguriofebrianoffline.extra.KEY");
        String path = intent.getStringExtra("com.brarolio.laguriofebrianoffline.extra.PATH");
        String result = "ERROR";
        try {
            // Load, record and save hold the class lock together, so no other write of the file
            // can land between the read and the write.
            synchronized (AudioCacheMap.class) {
                AudioCacheMap map;
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
                record(map, key, path);
                // A destroyed service leaves the file unwritten, and the result is CANCELLED.
                if (this.destroyed) {
                    result = "CANCELLED";
                } else {
                    map.save(this, filename);
                    result = "SAVED";
                }
            }
            // A map of that file kept in memory gets the record too, or its next save would drop it.
            AudioCacheMap loaded = AudioCacheService.getMap(filename);
            if (loaded != null) {
                record(loaded, key, path);
            }
        } catch (IOException | RuntimeException e) {
            // reported as ERROR
        }
        AudioCacheSaver.broadcast(this, "AudioCacheUpdater", result, intent);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    private static void record(AudioCacheMap map, String key, String path) {
        // setPath clears downloaded when the path changes, so setDownloaded must come after it.
        map.setPath(key, path);
        map.setDownloaded(key, true);
        // This tells the map's statusListener, if the map has one.
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
    }
}
