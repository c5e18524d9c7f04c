package com.brarolio.laguriofebrianoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getMap gives for FILENAME to that file of the app's
 * private files. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.brarolio.laguriofebrianoffline.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /** Set when the service is stopped; a save that has not begun writing is then cancelled. */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: it must go to the foreground at once, not when its
        // turn in the queue comes.
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
        try {
            save(intent.getStringExtra(EXTRA_FILENAME));
        } finally {
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }

    private void save(String filename) {
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            broadcast("ERROR", filename);
            return;
        }
        try {
            synchronized (AudioCacheMap.class) {
                if (this.destroyed) {
                    broadcast("CANCELLED", filename);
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
            broadcast("ERROR", filename);
            return;
        }
        broadcast("SAVED", filename);
    }

    private void broadcast(String name, String filename) {
        Intent intent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The notification of the cache file services, on the "audio_cache" channel. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
