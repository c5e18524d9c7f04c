package com.brarolio.laguriofebrianoffline;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache entries of one cache file, keyed by track URL. It is read and written from the
 * main thread and from the workers of the cache services, so every entry lives in a
 * ConcurrentHashMap and entries are created with putIfAbsent.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared map that stays empty: its setters do nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_MAGIC = 0x41434d31; // "ACM1"
    private static final int FILE_VERSION = 1;

    public volatile AudioCacheApiListener statusListener;
    public volatile DeleteListener deleteListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(String key) {
        return key != null && this.items.containsKey(key);
    }

    /**
     * True when the entry has a file assigned in the cache directory, whether or not the download
     * has finished; the downloaded field tells that.
     */
    public boolean isCached(String key) {
        CacheItem item = (key != null) ? this.items.get(key) : null;
        return item != null && item.filename != null && item.filename.length() > 0;
    }

    public String getPath(String key) {
        CacheItem item = (key != null) ? this.items.get(key) : null;
        return (item != null && item.filename != null) ? item.filename : "";
    }

    /**
     * Assigns the file of an entry. When another file of the entry is replaced (an overwrite
     * download), the old file is deleted in the background and deleteListener is told, and the
     * entry counts as not downloaded until the new file is there.
     */
    public void setPath(final String key, String path) {
        CacheItem item = obtain(key);
        if (item == null) {
            return;
        }
        String newPath = (path != null) ? path : "";
        final String oldPath = item.filename;
        if (newPath.equals(oldPath)) {
            return;
        }
        item.filename = newPath;
        item.downloaded = false;
        if (oldPath != null && oldPath.length() > 0 && new File(oldPath).exists()) {
            // FileDeleteTask is started on the main thread, where its callback is delivered.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            DeleteListener listener = deleteListener;
                            if (listener != null) {
                                listener.onFileDeleted(key, oldPath, success);
                            }
                        }
                    }).execute(oldPath);
                }
            });
        }
    }

    /**
     * Gives a path in the cache directory named after the last segment of the URL, made unique
     * against the files on disk and the paths of this map.
     */
    public String generatePath(String url) {
        String name = null;
        if (url != null) {
            Uri uri = Uri.parse(url);
            name = uri.getLastPathSegment();
        }
        if (name == null) {
            name = "";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        if (name.length() == 0) {
            name = "audio";
        }
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        String directory = getDirectory();
        File file = new File(directory, name);
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.brarolio.laguriofebrianoffline/files/audio_cache").getPath();
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        if (item == null || status == null) {
            return;
        }
        item.status = status;
        AudioCacheApiListener listener = this.statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    public void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** The entry of key, or an empty item (not stored) when the key is unknown. */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? this.items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /** Adds copies of the entries of other that this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this || this == EMPTY) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            this.items.putIfAbsent(entry.getKey(), entry.getValue().copy());
        }
    }

    /** Writes the entries in the format that read gives back. */
    void write(DataOutputStream out) throws IOException {
        // A snapshot, so the count matches the entries written even while other threads add some.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(this.items);
        out.writeInt(FILE_MAGIC);
        out.writeInt(FILE_VERSION);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem.Status status = item.status;
            String filename = item.filename;
            out.writeUTF(entry.getKey());
            out.writeUTF((status != null) ? status.name() : CacheItem.Status.NONE.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF((filename != null) ? filename : "");
            out.writeInt(item.progress);
        }
        out.flush();
    }

    static AudioCacheMap read(DataInputStream in, DeleteListener deleteListener) throws IOException {
        if (in.readInt() != FILE_MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unsupported audio cache file version " + version);
        }
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Corrupt audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            String statusName = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(statusName);
            } catch (IllegalArgumentException unknownStatus) {
                item.status = CacheItem.Status.NONE;
            }
            // A download that was running when the file was saved did not survive it: it is
            // queued again.
            if (item.status == CacheItem.Status.DOWNLOADING) {
                item.status = CacheItem.Status.QUEUED;
            }
            item.downloaded = in.readBoolean();
            item.filename = in.readUTF();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem obtain(String key) {
        if (key == null || this == EMPTY) {
            return null;
        }
        CacheItem item = this.items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = this.items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : this.items.values()) {
            if (path.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }
}
