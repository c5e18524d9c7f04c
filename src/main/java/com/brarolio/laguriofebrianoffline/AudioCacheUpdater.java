package com.brarolio.laguriofebrianoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. Started as a
 * foreground service with SET_DOWNLOADED.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.brarolio.laguriofebrianoffline.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    /** Set when the service is stopped; an update that has not begun writing is then cancelled. */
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
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
        try {
            if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
                setDownloaded(intent);
            } else {
                broadcast("ERROR", intent);
            }
        } finally {
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    private void setDownloaded(Intent request) {
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        if (isEmpty(filename) || isEmpty(key) || isEmpty(path)) {
            broadcast("ERROR", request);
            return;
        }
        try {
            synchronized (AudioCacheMap.class) {
                AudioCacheMap map;
                try {
                    DataInputStream in = new DataInputStream(
                            new BufferedInputStream(openFileInput(filename)));
                    try {
                        map = AudioCacheMap.read(in, null);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException notFound) {
                    map = new AudioCacheMap(null);
                }
                record(map, key, path);
                if (this.destroyed) {
                    broadcast("CANCELLED", request);
                    return;
                }
                DataOutputStream out = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
            }
        } catch (IOException | RuntimeException exception) {
            broadcast("ERROR", request);
            return;
        }
        // A map of that file kept in memory gets the record too, or its next save would drop it.
        AudioCacheMap loadedMap = AudioCacheService.getMap(filename);
        if (loadedMap != null) {
            record(loadedMap, key, path);
        }
        broadcast("SAVED", request);
    }

    private static void record(AudioCacheMap map, String key, String path) {
        map.setPath(key, path);
        map.setDownloaded(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** Sends the broadcast with every extra of the request. */
    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
