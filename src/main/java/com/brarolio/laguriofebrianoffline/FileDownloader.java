package com.brarolio.laguriofebrianoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports on it with local
 * broadcasts. CANCEL is handled in onStartCommand, on the main thread, so that it reaches the
 * download that is running and the queued ones of the same URI.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.brarolio.laguriofebrianoffline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Guards the fields below, shared by the main thread and the worker. */
    private final Object lock = new Object();
    /** Download requests of each URI that are queued and not yet started. */
    private final HashMap<String, Integer> queuedCounts = new HashMap<String, Integer>();
    /** Queued requests of each URI that were cancelled and are to be skipped. */
    private final HashMap<String, Integer> skipCounts = new HashMap<String, Integer>();
    private String runningUri;
    private HttpURLConnection runningConnection;
    private volatile boolean cancelRunning;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                if (uri != null) {
                    HttpURLConnection connection = null;
                    synchronized (this.lock) {
                        if (uri.equals(this.runningUri)) {
                            this.cancelRunning = true;
                            connection = this.runningConnection;
                        }
                        Integer queued = this.queuedCounts.get(uri);
                        if (queued != null && queued > 0) {
                            this.skipCounts.put(uri, queued);
                        }
                    }
                    if (connection != null) {
                        // Closing the connection ends a read that is blocked; it is done off the
                        // main thread because closing a socket may touch the network.
                        final HttpURLConnection toClose = connection;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                toClose.disconnect();
                            }
                        }).start();
                    }
                }
            } else if (uri != null) {
                synchronized (this.lock) {
                    Integer queued = this.queuedCounts.get(uri);
                    this.queuedCounts.put(uri, (queued != null) ? queued + 1 : 1);
                }
            }
        }
        // The CANCEL intent is queued too, so that the service stops once the queue is empty;
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        boolean skip = false;
        synchronized (this.lock) {
            if (uri != null) {
                decrement(this.queuedCounts, uri);
                skip = decrement(this.skipCounts, uri);
            }
            if (!skip) {
                this.runningUri = uri;
                this.cancelRunning = false;
            }
        }
        if (skip) {
            broadcast(newBroadcast("CANCELLED", intent));
            return;
        }
        try {
            download(intent, uri, intent.getStringExtra(EXTRA_TO_PATH));
        } finally {
            synchronized (this.lock) {
                this.runningUri = null;
                this.runningConnection = null;
                this.cancelRunning = false;
            }
        }
    }

    private void download(Intent request, String uri, String toPath) {
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, uri, "no source or destination");
            return;
        }
        broadcast(newBroadcast("DOWNLOADING", request));
        File target = new File(toPath);
        // The data goes to a side file that takes the final name only when complete, so a file at
        // TO_PATH is always a whole download.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            URL url = new URL(uri);
            int code;
            for (int redirects = 0; ; redirects++) {
                URLConnection urlConnection = url.openConnection();
                if (!(urlConnection instanceof HttpURLConnection)) {
                    broadcastError(request, uri, "not an HTTP address");
                    return;
                }
                connection = (HttpURLConnection) urlConnection;
                synchronized (this.lock) {
                    this.runningConnection = connection;
                }
                if (this.cancelRunning) {
                    broadcast(newBroadcast("CANCELLED", request));
                    return;
                }
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                connection.setRequestMethod("GET");
                // Redirects are followed here, since HttpURLConnection does not follow one that
                // changes between http and https.
                connection.setInstanceFollowRedirects(false);
                String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null && accept.length() > 0) {
                    connection.setRequestProperty("Accept", accept);
                }
                code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if ((code == 301 || code == 302 || code == 303 || code == 307 || code == 308)
                        && location != null && redirects < MAX_REDIRECTS) {
                    url = new URL(url, location);
                    connection.disconnect();
                    continue;
                }
                break;
            }
            if (this.cancelRunning) {
                broadcast(newBroadcast("CANCELLED", request));
                return;
            }
            if (code < 200 || code >= 300) {
                String message = connection.getResponseMessage();
                broadcastError(request, uri, "HTTP " + code + ((message != null) ? " " + message : ""));
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0) {
                    mimeType = mimeType.substring(0, semicolon);
                }
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptables =
                        request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptables != null) {
                    for (String unacceptable : unacceptables) {
                        if (unacceptable != null
                                && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US))) {
                            broadcastError(request, uri, "unacceptable content type " + mimeType);
                            return;
                        }
                    }
                }
            }
            long total = connection.getContentLength();
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[16384];
            long bytes = 0;
            broadcastProgress(request, bytes, total);
            long lastProgressTime = System.currentTimeMillis();
            int count;
            while (!this.cancelRunning && (count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
                bytes += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    broadcastProgress(request, bytes, total);
                    lastProgressTime = now;
                }
            }
            out.close();
            out = null;
            if (this.cancelRunning) {
                broadcast(newBroadcast("CANCELLED", request));
                return;
            }
            if (total >= 0 && bytes < total) {
                broadcastError(request, uri, "connection closed after " + bytes + " of " + total + " bytes");
                return;
            }
            if (target.exists()) {
                target.delete();
            }
            if (!partFile.renameTo(target)) {
                broadcastError(request, uri, "cannot write " + toPath);
                return;
            }
            complete = true;
            broadcastProgress(request, bytes, total);
            broadcast(newBroadcast("DOWNLOADED", request));
        } catch (IOException | RuntimeException exception) {
            if (this.cancelRunning) {
                broadcast(newBroadcast("CANCELLED", request));
            } else {
                String message = exception.getMessage();
                broadcastError(request, uri,
                        (message != null) ? message : exception.getClass().getSimpleName());
            }
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (!complete) {
                partFile.delete();
            }
        }
    }

    private static boolean decrement(HashMap<String, Integer> counts, String key) {
        Integer count = counts.get(key);
        if (count == null || count <= 0) {
            return false;
        }
        if (count == 1) {
            counts.remove(key);
        } else {
            counts.put(key, count - 1);
        }
        return true;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A broadcast carrying the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
     * AUTOPLAY_INTENT extras as received.
     */
    private Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String[] stringExtras = {EXTRA_FROM_URI, EXTRA_TO_PATH, EXTRA_AUDIO_CACHE_FILENAME};
        for (String extra : stringExtras) {
            if (request.hasExtra(extra)) {
                intent.putExtra(extra, request.getStringExtra(extra));
            }
        }
        if (request.hasExtra(EXTRA_AUTOPLAY)) {
            intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        }
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return intent;
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = newBroadcast("PROGRESS", request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcast(intent);
    }

    private void broadcastError(Intent request, String uri, String reason) {
        Intent intent = newBroadcast("ERROR", request);
        intent.putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_download_file, (uri != null) ? uri : "", reason));
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
