package com.brarolio.laguriofebrianoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports on it with local
 * broadcasts that carry the request's extras. CANCEL is handled in onStartCommand, so it reaches
 * the running download instead of waiting in the queue behind it; a queued download of its URI
 * requested at or before the cancel's TIMESTAMP is skipped when its turn comes.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.brarolio.laguriofebrianoffline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /**
     * Progress goes out at most every 500 ms while reading, plus once at completion.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private volatile String runningUri;
    private volatile HttpURLConnection runningConnection;
    private volatile boolean cancelled;
    /**
     * URI to the TIMESTAMP of its latest cancel. Entries stay, so a later request for that URI
     * runs only if its TIMESTAMP is greater.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a CANCEL carrying FROM_URI counts. A missing TIMESTAMP is stored as 0, which still
        // skips queued requests whose own TIMESTAMP is 0 or absent.
        String cancelUri = intent != null && ACTION_CANCEL.equals(intent.getAction()) ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        if (cancelUri != null) {
            this.cancelTimes.put(cancelUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        // A cancel that arrives before runningUri is set misses here and is caught by the
        // cancelTimes check in onHandleIntent.
        if (cancelUri != null && cancelUri.equals(this.runningUri)) {
            // The read loop checks this flag before each buffer.
            this.cancelled = true;
            final HttpURLConnection connection = this.runningConnection;
            if (connection != null) {
                // Ends a blocked read; off the main thread, as closing a socket may touch the network.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connection.disconnect();
                    }
                }).start();
            }
        }
        // A CANCEL is queued too, so that the service stops once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Reset for each request, so a cancel aimed at the previous download does not stop this
        // one.
        this.cancelled = false;
        this.runningUri = intent.getStringExtra(EXTRA_FROM_URI);
        try {
            // Checked after runningUri is set, so a cancel that comes meanwhile is seen here or there.
            Long cancelTime = this.runningUri != null ? this.cancelTimes.get(this.runningUri) : null;
            // A request as old as the cancel is skipped too: a cancel at 1000 skips requests at
            // 1000 and before, and one at 1001 runs.
            if (cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime) {
                broadcast("CANCELLED", intent);
            } else {
                download(intent);
            }
        } finally {
            // Cleared so that a cancel arriving between requests matches no finished download.
            this.runningUri = null;
            this.runningConnection = null;
        }
    }

    private void download(Intent request) {
        String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
        broadcast("DOWNLOADING", request);
        File target = new File(toPath);
        // A file at TO_PATH is always whole: the data goes to a side file renamed when complete.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.runningUri).openConnection();
            // Published so that onStartCommand can disconnect it.
            this.runningConnection = connection;
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased and without parameters, so "Audio/MPEG;
            // charset=x" matches "audio/mpeg". The list entries must be lower case.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("unacceptable content type " + type);
            }
            // -1 when the server sends no length; then a body that ends early cannot be told from
            // a whole one.
            long total = connection.getContentLengthLong();
            target.getParentFile().mkdirs();
            long bytes = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                // A blocked read is ended by the disconnect in onStartCommand and surfaces as an
                // IOException.
                for (int count; !this.cancelled && (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        broadcastProgress(request, bytes, total);
                        lastProgress = now;
                    }
                }
            }
            if (this.cancelled) {
                broadcast("CANCELLED", request);
            } else if (total >= 0 && bytes < total) {
                throw new IOException("connection closed after " + bytes + " of " + total + " bytes");
            } else {
                // renameTo may fail while the target exists, so the old copy goes first. A failed
                // rename then leaves no file at TO_PATH.
                target.delete();
                if (!partFile.renameTo(target)) {
                    throw new IOException("cannot write " + toPath);
                }
                // A final report shows the full count even when the last tick was throttled.
                broadcastProgress(request, bytes, total);
                broadcast("DOWNLOADED", request);
            }
        } catch (IOException | RuntimeException e) {
            // A disconnect made for a cancel also throws here; the flag tells it from a real
            // failure.
            if (this.cancelled) {
                broadcast("CANCELLED", request);
            } else {
                Intent error = newBroadcast("ERROR", request);
                error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_download_file,
                        this.runningUri, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                LocalBroadcastManager.getInstance(this).sendBroadcast(error);
            }
        } finally {
            // After a successful rename nothing is left at the part path. Otherwise this drops the
            // partial data.
            partFile.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries the request's extras, so receivers can tell which download it
        // concerns.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(name, request));
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = newBroadcast("PROGRESS", request);
        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
