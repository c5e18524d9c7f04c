/*
 * Saves one cache file per request on the IntentService worker and reports SAVED, CANCELLED or
 * ERROR through broadcast. ERROR also covers a file for which no map is held. The two static
 * helpers are shared: AudioCacheUpdater sends its results and shows its notification through them.
 */
package com.brarolio.laguriofebrianoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getMap gives for FILENAME to that file. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * onDestroy sets this on the main thread while the worker reads it, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground on every start command, before the request is queued, using the same
        // notification id as AudioCacheUpdater.
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.brarolio.laguriofebrianoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // Stays ERROR when getMap gives no map or save throws.
        String result = "ERROR";
        if (this.destroyed) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                // save snapshots the entries and writes under the AudioCacheMap class lock, so it
                // cannot interleave with load or with AudioCacheUpdater's read, change and write.
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                // reported as ERROR
            }
        }
        broadcast(this, "AudioCacheSaver", result, intent);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    /** Sends the local broadcast name.broadcast.result with the extras of the request. */
    static void broadcast(Context context, String name, String result, Intent request) {
        // Example: name "AudioCacheSaver" and result "SAVED" give the action
        // com.brarolio.laguriofebrianoffline.AudioCacheSaver.broadcast.SAVED.
        Intent intent = new Intent("com.brarolio.laguriofebrianoffline." + name + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The notification of the cache file services, on the "audio_cache" channel. */
    static Notification buildNotification(Context context) {
        // Ongoing, so the user cannot swipe it away while a service is in the foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }
}
