/*
 * Runs an Android service that keeps, for each cache file, a map from audio URLs to locally
 * downloaded copies, starts the downloads and keeps the map saved. Work is handed to other
 * services by intent: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write a cache file, and AudioCacheUpdater records downloads that belong to a cache file other
 * than the current one. Their local broadcasts return to four inner receivers. These update the
 * current map, the set of pending keys and the active-download counter, then re-announce events
 * under the AudioCache.broadcast actions. While the counter is above zero the service stays in the
 * foreground. When it falls back to zero, the map is saved if a status change is newer than the
 * last save. Maps are shared by filename through a static registry that selectFile, startSaver and
 * deleteLoadedFile read and write.
 */
package com.brarolio.laguriofebrianoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves callers in two ways: start intents handled by onStartCommand, and direct AudioCacheApi
 * calls through the binder from onBind. The query and setter methods delegate to currentMap. Every
 * report from the helper services arrives through LocalBroadcastManager, which delivers on the
 * main thread, as the lifecycle callbacks also run.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Created in onCreate. Every event this service announces and every report it listens for goes
     * through it, so only receivers in this process take part.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Number of downloads started by download() whose end has not been reported yet. Each start
     * adds one. A DOWNLOADED, CANCELLED or ERROR report for a pending key, or for any key of the
     * current cache file, subtracts one, and the value is clamped at zero. When it reaches zero
     * the map is saved if changed and the foreground notification is removed.
     */
    private int activeCount;
    /**
     * Name of the cache file that currentMap belongs to; only selectFile sets it. New downloads
     * are tagged with it so their reports can be matched back to this file.
     */
    String currentFilename = "";
    /**
     * Built once by getNotificationBuilder and then reused. Each progress update edits the same
     * builder instead of starting again from defaults.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Time of the last SAVED report for savingFilename. hasChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change and by a completed load. A value newer than lastSaveTime
     * means the map has unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Cache file an AudioCacheSaver is writing at the moment, or empty. startSaver skips a second
     * save of the same name, and saver reports for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Cache file an AudioCacheLoader is reading at the moment, or empty. load() skips a repeat
     * request for this name, and the loader's report for it clears it.
     */
    private String loadingFilename;
    /**
     * A load to start once the current save reports back. The saver receiver starts and clears it,
     * and load() clears it when that same file is loaded directly.
     */
    private String nextFilename = "";
    /**
     * Keys of downloads started by this service that have not finished. The set is kept null
     * rather than empty: each removal sets it to null once it empties, and addPending recreates
     * it.
     */
    private Set<String>pendingDownloads;
    /**
     * Static, so this filename-to-map registry is shared by every instance of the service in the
     * process and outlives a destroyed instance. putMap creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Each of the four receivers is created and registered once in onCreate, then unregistered and
     * set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional listener that statusListener passes every status change on to; it is skipped while
     * null.
     */
    private AudioCacheApiListener apiListener;
    /**
     * Turns the outcome of a deletion done through an AudioCacheMap into a DELETED broadcast, or
     * into an ERROR broadcast that carries the key and a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener () {
        @Override
        public void onFileDeleted(final String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted (key,path);
            } else {
                broadcastErrorFor (key,getString (R.string.unable_to_delete_file,path));
            }
        }
    };
    /**
     * Starts as a fresh map without a status listener. onCreate attaches statusListener, and
     * selectFile or deleteLoadedFile may replace the map with one from the registry.
     */
    AudioCacheMap currentMap = new AudioCacheMap (deleteListener);
    /**
     * Handles the saver's three outcomes alike, apart from what each one announces. Only a report
     * for savingFilename counts. It clears savingFilename so a later startSaver for that name can
     * run, then starts any load queued in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.brarolio.laguriofebrianoffline.AudioCacheSaver.broadcast.SAVED".equals (action)) {
                String filename = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME");
                if ((filename != null) && filename.equals (savingFilename)) {
                    // Taken when the report arrives, so every change stamped before this moment
                    // counts as saved. hasChanges then stays false until a later change, and
                    // saveIfChanged will not repeat the save.
                    lastSaveTime = System.currentTimeMillis ();
                    broadcastSaved (filename);
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length () > 0)) {
                        load (nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.brarolio.laguriofebrianoffline.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
                String filename = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME");
                if ((filename != null) && filename.equals (savingFilename)) {
                    broadcastCancelled (filename);
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length () > 0)) {
                        load (nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.brarolio.laguriofebrianoffline.AudioCacheSaver.broadcast.ERROR".equals (action)) {
                String filename = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME");
                if ((filename != null) && filename.equals (savingFilename)) {
                    broadcastError ();
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length () > 0)) {
                        load (nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the loader's reports. A report flagged MERGE_AND_DELETE refers to a file being
     * folded into the current one and never touches loadingFilename. Other reports are matched
     * against currentFilename or loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.brarolio.laguriofebrianoffline.AudioCacheLoader.broadcast.LOADED".equals (action)) {
                String filename = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME");
                if ((filename != null) && (filename.length () > 0)) {
                    // Merging: deleteLoadedFile folds the loaded map into the current one. LOADED
                    // is announced only when a map was registered under filename.
                    if (intent.getBooleanExtra ("com.brarolio.laguriofebrianoffline.extra.MERGE_AND_DELETE", false)) {
                        if (deleteLoadedFile (filename)) {
                            lastChangeTime = System.currentTimeMillis ();
                            broadcastLoaded (filename);
                        }
                    } else if (filename.equals (currentFilename)) {
                        selectFile (filename, true);
                        if (filename.equals (nextFilename)) {
                            nextFilename = "";
                        }
                        // Stamping a change makes the merged map count as unsaved, so the next
                        // saveIfChanged writes it out.
                        lastChangeTime = System.currentTimeMillis ();
                        broadcastLoaded (filename);
                        loadingFilename = "";
                    } else if (filename.equals (loadingFilename)) {
                        broadcastLoaded (filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.brarolio.laguriofebrianoffline.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
                String filename = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME");
                if ((filename != null) && filename.equals (loadingFilename)) {
                    broadcastCancelled (filename);
                    loadingFilename = "";
                }
            } else if ("com.brarolio.laguriofebrianoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
                String filename = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME");
                // A missing file that was due to be merged is recorded in preferences, so
                // hasNotFound reports it later. No broadcast is sent.
                if (intent.getBooleanExtra ("com.brarolio.laguriofebrianoffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound (AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals (loadingFilename))) {
                    broadcastError ();
                    loadingFilename = "";
                }
            } else if ("com.brarolio.laguriofebrianoffline.AudioCacheLoader.broadcast.ERROR".equals (action)) {
                String filename = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME");
                // Errors while merging are dropped without a broadcast. Other errors count only
                // for the file being loaded.
                if (! intent.getBooleanExtra ("com.brarolio.laguriofebrianoffline.extra.MERGE_AND_DELETE", false)
                && (filename != null) && (filename.equals (loadingFilename))) {
                    broadcastError ();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Handles FileDownloader reports. Each report carries the cache filename that was current when
     * its download started, and activeCacheFile is true while that name still equals
     * currentFilename. A report is applied to currentMap only for the active file or for a key
     * currentMap tracks, so downloads of other cache files leave it alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            String filename = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFilename was a.cache and reported after a
            // switch to b.cache gives false here. Its key is then handled only if b.cache's map
            // tracks it.
            boolean activeCacheFile = (filename != null) && filename.equals (currentFilename);
            if ("com.brarolio.laguriofebrianoffline.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
                String key = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FROM_URI");
                // DOWNLOADING adds the key to pendingDownloads again; the set ignores a key that
                // download() already added.
                if ((key != null) && (key.length () > 0) && (activeCacheFile || currentMap.isTracked (key))) {
                    String path = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.TO_PATH");
                    currentMap.setStatus (key, CacheItem.Status.DOWNLOADING);
                    addPending (key);
                    broadcastDownloading (key, path);
                }
            }
            // This is a plain if rather than else-if, but the actions differ, so only one branch
            // runs for each report.
            if ("com.brarolio.laguriofebrianoffline.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
                String key = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FROM_URI");
                if ((key != null) && (key.length () > 0)) {
                    if (activeCacheFile || currentMap.isTracked (key)) {
                        String path = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.TO_PATH");
                        currentMap.setDownloaded (key, true);
                        currentMap.setStatus (key, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is sent once the file is on disk. A cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra ("com.brarolio.laguriofebrianoffline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra ("com.brarolio.laguriofebrianoffline.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send ();
                                } catch (PendingIntent.CanceledException cancelledException) {}
                            }
                        }
                        // Must be read before the removal below. Afterwards isPending would be
                        // false, and a pending key from another cache file would not lower the
                        // counter.
                        boolean hadActivePending = ( activeCacheFile || isPending (key) );
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty ()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded (key, path);
                        // Only downloads this service counted lower the counter. Example: two
                        // downloads start and the count is 2. The first DOWNLOADED leaves 1, and
                        // the second brings 0, which saves the map if it changed and drops the
                        // foreground notification.
                        if (hadActivePending && (--activeCount <= 0)) {
                            activeCount = 0;
                            saveIfChanged ();
                            stopForeground (true);
                        }
                    }
                    if (! activeCacheFile) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.TO_PATH");
                        // Forwarding needs all three of filename, key and path. The report's
                        // extras are copied first, then the three values are set under the
                        // updater's extra names.
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent setDownloadedIntent = new Intent("com.brarolio.laguriofebrianoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                setDownloadedIntent.putExtras (intent.getExtras ());
                            }
                            setDownloadedIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            setDownloadedIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.KEY", key);
                            setDownloadedIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.PATH", path);
                            // On Android O and later, a service started this way must call
                            // startForeground soon after it starts. The updater's SAVED, CANCELLED
                            // or ERROR report comes back to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService (AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            } else if ("com.brarolio.laguriofebrianoffline.FileDownloader.broadcast.PROGRESS".equals (action)) {
                String key = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FROM_URI");
                if ((key != null) && (key.length () > 0) && (activeCacheFile || currentMap.isTracked (key))) {
                    // Missing byte counts default to 0.
                    long amount = intent.getLongExtra ("com.brarolio.laguriofebrianoffline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra ("com.brarolio.laguriofebrianoffline.extra.TOTAL_BYTES", 0);
                    String filenameText = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.TO_PATH");
                    // Only the last path segment is shown: "/music/song.mp3" becomes "song.mp3". A
                    // path without '/' is split at '\\', and a path with neither is shown whole.
                    if (filenameText == null) {
                        filenameText = "";
                    } else {
                        int index = filenameText.lastIndexOf ('/');
                        if (index < 0) {
                            index = filenameText.lastIndexOf ('\\');
                        }
                        if (index >= 0) {
                            filenameText = filenameText.substring (index + 1);
                        }
                    }
                    // The shared builder keeps its earlier settings. Each update overwrites the
                    // text and progress, and notify uses the same id as startForeground, so the
                    // foreground notification itself changes.
                    Notification notification = getNotificationBuilder ()
                                                    .setContentText (filenameText)
                                                    .setProgress ((int) total,(int) amount,false)
                                                    .build ();
                    notificationManager.notify (R.id.audio_download_notification,notification);
                }
            } else if ("com.brarolio.laguriofebrianoffline.FileDownloader.broadcast.CANCELLED".equals (action)) {
                String key = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FROM_URI");
                if ((key != null) && (key.length () > 0) && (activeCacheFile || currentMap.isTracked (key))) {
                    currentMap.setStatus (key, CacheItem.Status.CANCELLED);
                    // The counter drops only for downloads this service counted, the same rule as
                    // in the DOWNLOADED branch.
                    if (activeCacheFile || isPending (key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty ()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged ();
                            stopForeground (true);
                        }
                    }
                }
            } else if ("com.brarolio.laguriofebrianoffline.FileDownloader.broadcast.ERROR".equals (action)) {
                String key = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FROM_URI");
                if ((key != null) && (key.length () > 0) && (activeCacheFile || currentMap.isTracked (key))) {
                    currentMap.setStatus (key, CacheItem.Status.ERROR);
                    // An error that carries a message goes out together with the key. One without
                    // a message falls back to the generic ERROR, whose FILE extra is empty.
                    String errorMessage = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length () > 0)) {
                        broadcastErrorFor (key, errorMessage);
                    } else {
                        broadcastError ();
                    }
                    if (activeCacheFile || isPending (key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty ()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged ();
                            stopForeground (true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater reports for downloads forwarded from the DOWNLOADED branch above.
     * A key still pending here lowers the counter once. If the downloader branch already removed
     * the key, SAVED only announces DOWNLOADED, so no download is counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();
            if ("com.brarolio.laguriofebrianoffline.AudioCacheUpdater.broadcast.SAVED".equals (action)) {
                String key = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.KEY");
                if ((key != null) && (key.length () > 0)) {
                    String path = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.PATH");
                    if (intent.getBooleanExtra ("com.brarolio.laguriofebrianoffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra ("com.brarolio.laguriofebrianoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send ();
                            } catch (PendingIntent.CanceledException cancelledException) {}
                        }
                    }
                    if (isPending (key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove (key);
                            if (pendingDownloads.isEmpty ()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded (key,path);
                        if (--activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged ();
                            stopForeground (true);
                        }
                    } else {
                        broadcastDownloaded (key,path);
                    }
                }
            } else if ("com.brarolio.laguriofebrianoffline.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
                String key = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.KEY");
                if ((key != null) && (key.length () > 0) && isPending (key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (key);
                        if (pendingDownloads.isEmpty ()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged ();
                        stopForeground (true);
                    }
                }
            } else if ("com.brarolio.laguriofebrianoffline.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
                String key = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.KEY");
                if ((key != null) && (key.length () > 0) && isPending (key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove (key);
                        if (pendingDownloads.isEmpty ()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged ();
                        stopForeground (true);
                    }
                }
            }
        }
    }
    /**
     * Attached to currentMap and to every map that is selected or merged into. Each status change
     * stamps lastChangeTime, which marks the map unsaved, then announces STATUS_CHANGE and passes
     * the change on to apiListener when one is set.
     */
    private AudioCacheApiListener statusListener = new AudioCacheApiListener () {
        @Override
        public void onStatusChanged (final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis ();
            broadcastStatusChange (key,status);
            if (apiListener != null) {
                apiListener.onStatusChanged (key,status);
            }
        }
    };
    /**
     * Makes filename's map current. With no map registered, a new empty map is registered under
     * filename and a load is requested to fill it. Otherwise the registered map gets this
     * service's listeners, and when mergeContents is set and the map differs from the current one,
     * the previous entries are merged into it. Either way currentFilename becomes filename.
     */
    final void selectFile (final String filename, boolean mergeContents) {
        AudioCacheMap selectedMap = getMap (filename);
        if (selectedMap == null) {
            currentMap = new AudioCacheMap (deleteListener);
            currentMap.statusListener = statusListener;
            putMap (filename, currentMap);
            load (filename);
        } else {
            selectedMap.deleteListener = deleteListener;
            selectedMap.statusListener = statusListener;
            if (mergeContents && currentMap != null && selectedMap != currentMap) {
                selectedMap.mergeFrom (currentMap);
            }
            currentMap = selectedMap;
        }
        currentFilename = filename;
    }
    /**
     * Starts an AudioCacheLoader for filename unless the name is null, empty or already being
     * loaded. loadingFilename is set before the start, so a repeated call is skipped until
     * AudioCacheLoaderReceiver gets the loader's report.
     */
    final void load (final String filename) {
        if (filename != null) {
            if ((filename.length () > 0) && (!filename.equals (loadingFilename))) {
                Intent load_intent = new Intent (this, AudioCacheLoader.class);
                load_intent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME", filename);
                loadingFilename = filename;
                startService (load_intent);
                if (filename.equals (nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }
    /**
     * Saves currentMap under currentFilename only when a change is newer than the last save.
     * startSaver also skips an empty name and a save already running for it.
     */
    private void saveIfChanged () {
        if (hasChanges ()) {
            startSaver (currentFilename, currentMap);
        }
    }
    /**
     * Stores a flag named "notfound_" plus filename in the private "AudioCacheService"
     * preferences; apply() writes it in the background. Null and empty names are ignored.
     */
    private static void markNotFound (final Context context, final String filename) {
        if (filename != null) {
            if (filename.length () > 0) {
                SharedPreferences sprefs = context.getSharedPreferences (
                    "AudioCacheService", Context.MODE_PRIVATE);
                if (sprefs != null) {
                    SharedPreferences.Editor editor = sprefs.edit ();
                    if (editor != null) {
                        editor.putBoolean ("notfound_" + filename, true);
                        editor.apply ();
                    }
                }
            }
        }
    }
    /**
     * Reads the flag that markNotFound sets. Returns false for an empty name or a flag that was
     * never set. filename must not be null, because its length is read first.
     */
    static boolean hasNotFound (final Context context, final String filename) {
        boolean notFound = false;
        int length = filename.length ();
        if (length > 0) {
            SharedPreferences sprefs = context.getSharedPreferences (
                "AudioCacheService", Context.MODE_PRIVATE);
            if (sprefs != null) {
                notFound = sprefs.getBoolean ("notfound_" + filename, false);
            }
        }
        return notFound;
    }
    // Merges the current entries into the map loaded from filename, keeps that map under the
    // current filename and deletes the loaded file.
    private boolean deleteLoadedFile (final String filename) {
        // Returns true only when filename is non-empty, differs from currentFilename and has a map
        // in the registry. Otherwise nothing changes and the caller sends no LOADED.
        boolean success = false;
        if (filename != null) {
            if ((filename.length () > 0) && (! filename.equals (currentFilename))) {
                AudioCacheMap temporaryMap = getMap (filename);
                if (temporaryMap != null) {
                    temporaryMap.deleteListener = deleteListener;
                    temporaryMap.statusListener = statusListener;
                    if ((temporaryMap != currentMap) && (currentMap != null)) {
                        temporaryMap.mergeFrom (currentMap);
                    }
                    currentMap = temporaryMap;
                    // Registering the merged map under currentFilename lets later getMap calls and
                    // saves for the current name find it.
                    putMap (currentFilename,currentMap);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The deletion runs in the background and its outcome is not used.
                    File file = getFileStreamPath (filename);
                    final String fullPath = file.getAbsolutePath ();
                    if (file.exists ()) {
                        (new FileDeleteTask (new FileDeleteTask.FileDeleteCallback () {
                            @Override
                            public void onDeleted (boolean success) {
                            }
                        })).execute (fullPath);
                    }
                    // The file is marked not found even before the background deletion ends. Its
                    // registry entry is dropped, so the merged map can be reached only under
                    // currentFilename.
                    markNotFound (this, filename);
                    if ((filename != null) && (filename.length () > 0) && (cacheMaps != null)) {
                        cacheMaps.remove (filename);
                    }
                    success = true;
                }
            }
        }
        return success;
    }
    /**
     * Registers map under filename, or removes the entry when map is null. Null and empty names
     * are ignored, and the registry is created on first use.
     */
    public static void putMap (final String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length () > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap> ();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put (filename,map);
                } else {
                    cacheMaps.remove (filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any putMap, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getMap (final String filename) {
        AudioCacheMap map = null;
        if ((filename != null) && (filename.length () > 0)) {
            if ( cacheMaps != null ) {
                map = cacheMaps.get (filename);
            }
        }
        return map;
    }
    /**
     * True while the newest change is later than the newest save. Both times start at 0, so a
     * fresh service has no changes until something is stamped.
     */
    private boolean hasChanges () {
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so later progress updates make no new sound
     * and cannot be swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null) {
            notificationBuilder =  new NotificationCompat.Builder (getApplicationContext(),
                            "audio_cache")
                    .setContentTitle (getString (R.string.status_downloading))
                    .setCategory (NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker ("")
                    .setOnlyAlertOnce (true)
                    .setOngoing (true)
                    .setShowWhen (false);
        }
        return notificationBuilder;
    }
    /**
     * Recreates the set after it was set to null on emptying.
     */
    private void addPending (String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String> ();
        }
        pendingDownloads.add (key);
    }
    /**
     * False when nothing is pending, for a null key, or when the key is absent.
     */
    final boolean isPending (String key) {
        return (pendingDownloads != null)
            && (key != null)
            && (pendingDownloads.contains (key));
    }
    /**
     * Clients get a ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind (Intent intent) {
        return new ServiceBinder<> (this);
    }
    /**
     * Sets up the broadcast manager, the notification channel and the current map's status
     * listener, then registers the four receivers. Each receiver is registered only if not already
     * present, and registering the saver and loader receivers resets their guard names to empty.
     */
    @Override
    public void onCreate () {
        super.onCreate ();
        broadcastManager = LocalBroadcastManager.getInstance (this);
        notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
        // The channel has low importance, no badge, no lights and no vibration, and is hidden on
        // the lock screen. Calling this again for an existing id leaves the channel's settings as
        // they were.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel ("audio_cache",
                getString (R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge (false);
            notificationChannel.enableLights (false);
            notificationChannel.enableVibration (false);
            notificationManager.createNotificationChannel (notificationChannel);
        }
        // AudioCacheMap.EMPTY is replaced with a fresh map, so statusListener is never attached to
        // it.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap (deleteListener);
        }
        currentMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.brarolio.laguriofebrianoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction ("com.brarolio.laguriofebrianoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction ("com.brarolio.laguriofebrianoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction ("com.brarolio.laguriofebrianoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction ("com.brarolio.laguriofebrianoffline.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only when all of the intent's categories are in it, so
            // reports with no category, or with only CATEGORY_DEFAULT, are accepted.
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver ();
            if ( downloaderReceiver != null ) {
                broadcastManager.registerReceiver (downloaderReceiver,intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.brarolio.laguriofebrianoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction ("com.brarolio.laguriofebrianoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction ("com.brarolio.laguriofebrianoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver ();
            if ( saverReceiver != null ) {
                broadcastManager.registerReceiver (saverReceiver,intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.brarolio.laguriofebrianoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction ("com.brarolio.laguriofebrianoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction ("com.brarolio.laguriofebrianoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction ("com.brarolio.laguriofebrianoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver ();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver (loaderReceiver,intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter ("com.brarolio.laguriofebrianoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction ("com.brarolio.laguriofebrianoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction ("com.brarolio.laguriofebrianoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver ();
            if ( updaterReceiver != null ) {
                broadcastManager.registerReceiver (updaterReceiver,intentFilter);
            }
        }
    }
    /**
     * Every start intent must carry an action, since the action is compared without a null check.
     * START and SET_ITEM only start the service. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless starts are still pending.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action = intent.getAction ();
        if (action.equals ("com.brarolio.laguriofebrianoffline.AudioCache.action.START")) {
        } else if (action.equals ("com.brarolio.laguriofebrianoffline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals ("com.brarolio.laguriofebrianoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given.
            if (((filename == null) || (filename.length () == 0))
            && (currentFilename != null) && (currentFilename.length () > 0)) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, only while hasChanges is
            // true. Example: SAVE_CACHE with no extras saves currentFilename unconditionally.
            if (! intent.getBooleanExtra ("com.brarolio.laguriofebrianoffline.extra.ONLY_IF_CHANGED", false)
            || hasChanges ()) {
                save (filename);
            }
        } else if (action.equals ("com.brarolio.laguriofebrianoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME");
            if (((filename == null) || (filename.length () == 0))
            && (currentFilename != null) && (currentFilename.length () > 0)) {
                filename = currentFilename;
            }
            // An empty name left after the fallback makes load() do nothing.
            load (filename);
        } else if (action.equals ("com.brarolio.laguriofebrianoffline.AudioCache.action.DOWNLOAD")) {
            final String key = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra ("com.brarolio.laguriofebrianoffline.extra.OVERWRITE",false);
            final boolean autoplay = intent.getBooleanExtra ("com.brarolio.laguriofebrianoffline.extra.AUTOPLAY",false);
            PendingIntent intent_autoplay = intent.getParcelableExtra ("com.brarolio.laguriofebrianoffline.extra.AUTOPLAY_INTENT");
            // The PendingIntent is passed on to the downloader request, whose reports may carry it
            // back for autoplay.
            download (key,overwrite,autoplay,intent_autoplay);
        } else if (action.equals ("com.brarolio.laguriofebrianoffline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra ("com.brarolio.laguriofebrianoffline.extra.FROM_URI");
            delete (key);
        }
        return START_NOT_STICKY;
    }
    /**
     * Registers map under filename, then starts an AudioCacheSaver whose intent carries only the
     * filename. While savingFilename already names this file, the call is skipped; the saver
     * receiver clears that name when a report arrives.
     */
    private void startSaver (final String filename, final AudioCacheMap map) {
        if ((filename != null) && (filename.length () > 0)) {
            if (map != null) {
                if (! filename.equals (savingFilename)) {
                    Intent saver_intent = new Intent (this, AudioCacheSaver.class);
                    putMap (filename, map);
                    saver_intent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME", filename);
                    savingFilename = filename;
                    // On Android O and later, the saver must call startForeground soon after this
                    // start.
                    ContextCompat.startForegroundService (this,saver_intent);
                }
            }
        }
    }
    /**
     * The status goes out by its enum name, with the URL key under FILE.
     */
    private void broadcastStatusChange (final String key, final CacheItem.Status status) {
        Intent statusIntent = new Intent ();
        statusIntent.setAction ("com.brarolio.laguriofebrianoffline.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory (Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.STATUS", status.name ());
        statusIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FILE", key);
        broadcastManager.sendBroadcast (statusIntent);
    }
    /**
     * Generic error whose FILE extra is empty, used where no key or message applies.
     */
    final void broadcastError () {
        Intent errorIntent = new Intent ();
        errorIntent.setAction ("com.brarolio.laguriofebrianoffline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FILE", "");
        broadcastManager.sendBroadcast (errorIntent);
    }
    /**
     * Same as broadcastError() but names a file in FILE.
     */
    private void broadcastError (final String file) {
        Intent errorIntent = new Intent ();
        errorIntent.setAction ("com.brarolio.laguriofebrianoffline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FILE", file);
        broadcastManager.sendBroadcast (errorIntent);
    }
    final void broadcastErrorFor (final String key, final String errorText) {
        Intent errorIntent = new Intent ();
        errorIntent.setAction ("com.brarolio.laguriofebrianoffline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.ERROR_MESSAGE", errorText);
        errorIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FILE", key);
        broadcastManager.sendBroadcast (errorIntent);
    }
    /**
     * Each helper from here on sends one local broadcast with CATEGORY_DEFAULT. DOWNLOADING,
     * DOWNLOADED and DELETED carry FROM_URI and TO_PATH; LOADED, SAVED and CANCELLED carry
     * FILENAME.
     */
    final void broadcastDownloading (final String key, final String path) {
        Intent loadedIntent = new Intent ();
        loadedIntent.setAction ("com.brarolio.laguriofebrianoffline.AudioCache.broadcast.DOWNLOADING");
        loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FROM_URI",key);
        loadedIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (loadedIntent);
    }
    final void broadcastDownloaded (final String key, final String path) {
        Intent loadedIntent = new Intent ();
        loadedIntent.setAction ("com.brarolio.laguriofebrianoffline.AudioCache.broadcast.DOWNLOADED");
        loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FROM_URI",key);
        loadedIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (loadedIntent);
    }
    final void broadcastDeleted (final String key, final String path) {
        Intent deletedIntent = new Intent ();
        deletedIntent.setAction ("com.brarolio.laguriofebrianoffline.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory (Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FROM_URI",key);
        deletedIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast (deletedIntent);
    }
    final void broadcastLoaded (final String filename) {
        Intent loadedIntent = new Intent ();
        loadedIntent.setAction ("com.brarolio.laguriofebrianoffline.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast (loadedIntent);
    }
    final void broadcastSaved (final String filename) {
        Intent savedIntent = new Intent ();
        savedIntent.setAction ("com.brarolio.laguriofebrianoffline.AudioCache.broadcast.SAVED");
        savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast (savedIntent);
    }
    final void broadcastCancelled (final String filename) {
        Intent cancelledIntent = new Intent ();
        cancelledIntent.setAction ("com.brarolio.laguriofebrianoffline.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory (Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast (cancelledIntent);
    }
    /**
     * The receivers are unregistered before the final save, so the saver's reply is not handled
     * here. savingFilename is cleared along with its receiver, so saveIfChanged is not skipped as
     * a duplicate of a save still running. Removing the listeners stops a map left in the static
     * registry from calling back into this destroyed instance. With currentMap null, API calls
     * return their defaults.
     */
    @Override
    public void onDestroy () {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged ();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy ();
    }
    @Override
    public void onLowMemory () {
        super.onLowMemory ();
    }
    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved (rootIntent);
    }
    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind (Intent intent) {
        return true;
    }
    /**
     * Each query delegates to currentMap. With no map, as after onDestroy, it returns false or an
     * empty path.
     */
    public final boolean isTracked (final String url) {
        if (currentMap != null) {
            return currentMap.isTracked (url);
        }
        return false;
    }
    public final boolean isCached (final String url) {
        if (currentMap != null) {
            return currentMap.isCached (url);
        }
        return false;
    }
    public final String getPath (final String url) {
        if (currentMap != null) {
            return currentMap.getPath (url);
        }
        return "";
    }
    /**
     * An absolute path is returned as is; a bare filename is taken in the cache directory.
     */
    public final String getFilePath (final String filename) {
        // Example: with a map directory of "/cache/audio", "song.mp3" becomes
        // "/cache/audio/song.mp3", while "/tmp/x.mp3" is returned unchanged. With no map, the name
        // is returned as given.
        AudioCacheMap map = currentMap;
        if ((map == null) || new File (filename).isAbsolute ()) {
            return filename;
        }
        return new File (map.getDirectory (), filename).getPath ();
    }
    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download (final String url) {
        return download (url,false,false,null);
    }
    /**
     * Returns true when the key is already pending, when a cached copy exists on disk (status
     * READY plus an ALREADY_IN_CACHE broadcast), or when a download was started. Returns false
     * with no map, a null or empty url, or no network. A cached entry whose file is gone falls
     * through to a fresh download, and overwrite skips the cache check entirely.
     */
    public final boolean download (final String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending (url)) {
            return true;
        }
        if (currentMap != null) {
            if ((url != null) && (url.length () > 0)) {
                if ((!overwrite) && currentMap.isCached (url)) {
                    String path = currentMap.getPath (url);
                    File file = new File (path);
                    if (file.exists ()) {
                        currentMap.setStatus (url, CacheItem.Status.READY);
                        Intent intent = new Intent ();
                        intent.setAction ("com.brarolio.laguriofebrianoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory (Intent.CATEGORY_DEFAULT);
                        intent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FROM_URI", url);
                        intent.putExtra ("com.brarolio.laguriofebrianoffline.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast (intent);
                        return true;
                    }
                }
                // QUEUED is set and a fresh path is generated and stored before the downloader
                // starts, so the map already points at the target file.
                if (ConnectivityChecker.isNetworkAvailable ()) {
                    currentMap.setStatus (url, CacheItem.Status.QUEUED);
                    (new File (currentMap.getDirectory ())).mkdirs ();
                    String path = currentMap.generatePath (url);
                    currentMap.setPath (url, path);
                    Intent intent = new Intent (this, FileDownloader.class);
                    intent.putExtra ("com.brarolio.laguriofebrianoffline.extra.FROM_URI", url);
                    intent.putExtra ("com.brarolio.laguriofebrianoffline.extra.TO_PATH", currentMap.getPath (url));
                    // Only audio is requested, and text/html is listed as an unacceptable response
                    // type.
                    intent.putExtra ("com.brarolio.laguriofebrianoffline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra ("com.brarolio.laguriofebrianoffline.extra.AUTOPLAY", autoplay);
                    // FileDownloaderReceiver reads this same extra from reports and compares it
                    // with currentFilename to tell whether they belong to the current file.
                    intent.putExtra ("com.brarolio.laguriofebrianoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    long now = System.currentTimeMillis ();
                    intent.putExtra ("com.brarolio.laguriofebrianoffline.extra.TIMESTAMP",now);
                    if (autoplayIntent != null) {
                        intent.putExtra ("com.brarolio.laguriofebrianoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra ("com.brarolio.laguriofebrianoffline.extra.OVERWRITE",false);
                    ArrayList<String> unacceptables = new ArrayList<String> ();
                    unacceptables.add ("text/html");
                    intent.putStringArrayListExtra ("com.brarolio.laguriofebrianoffline.extra.UNACCEPTABLE_MIME_TYPES",unacceptables);
                    // The counter is raised and the service goes to the foreground only for a
                    // download that starts, so its downloader or updater broadcast lowers it again.
                    Notification notification = getNotificationBuilder().setContentText ("").build ();
                    ++ activeCount;
                    // startForeground posts the notification under the same id that the progress
                    // updates use.
                    startForeground (R.id.audio_download_notification,notification);
                    startService (intent);
                    // Marking the url pending makes a second download() call for it return true at
                    // once instead of starting again.
                    addPending (url);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Deletes the local copy of a cached URL. Returns true whenever there is network and the url
     * is cached, even when the path is empty and nothing is done; false otherwise. Deletion runs
     * in the background. Its callback either clears the downloaded flag, sets READY and sends
     * DELETED, or sends an ERROR with a message naming the path.
     */
    public final boolean delete (final String url) {
        if ((currentMap != null) && (url != null) && (url.length () > 0)) {
            if (ConnectivityChecker.isNetworkAvailable ()) {
                if (currentMap.isCached (url)) {
                    final String path = currentMap.getPath (url);
                    if ((path != null) && (path.length () > 0)) {
                        File file = new File (path);
                        if (file.exists ()) {
                            (new FileDeleteTask (new FileDeleteTask.FileDeleteCallback () {
                                @Override
                                public void onDeleted (final boolean success) {
                                    if (success) {
                                        currentMap.setDownloaded (url, false);
                                        currentMap.setStatus (url, CacheItem.Status.READY);
                                        broadcastDeleted (url, path);
                                    } else {
                                        broadcastErrorFor (url, getString (R.string.unable_to_delete_file, path));
                                    }
                                }
                            })).execute (path);
                        } else { //the file has been already deleted
                            // A file that is already gone is treated as deleted at once, without a
                            // DELETED broadcast.
                            currentMap.setDownloaded (url, false);
                            currentMap.setStatus (url, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Each setter forwards to currentMap and does nothing when there is no map.
     */
    public final void setProgress (final String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress (key, progress);
        }
    }
    public final void setDownloaded (final String key, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded (key, downloaded);
        }
    }
    public final void setStatus (final String key, final CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus (key,status);
        }
    }
    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    public final CacheItem getItem (final String key) {
        if (currentMap != null) {
            return currentMap.getItem (key);
        }
        return CacheItem.empty ();
    }
    /**
     * Saves currentMap under the given name whether or not it changed. startSaver drops a null or
     * empty name and a save already running for it.
     */
    final void save (final String filename) {
        startSaver (filename, currentMap);
    }
}
