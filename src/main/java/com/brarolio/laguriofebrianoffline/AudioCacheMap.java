package com.brarolio.laguriofebrianoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache entries of one cache file, keyed by track URL. The main thread and the workers
 * of the cache services share it, hence the concurrent map.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared map that stays empty: its setters do nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile AudioCacheApiListener statusListener;
    public volatile DeleteListener deleteListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(String key) {
        // ConcurrentHashMap rejects null keys, hence the check.
        return key != null && this.items.containsKey(key);
    }

    /** True when the entry has a file assigned, downloaded or not. */
    public boolean isCached(String key) {
        return getPath(key).length() > 0;
    }

    public String getPath(String key) {
        return getItem(key).filename;
    }

    /**
     * Assigns the file of an entry, which then counts as not downloaded. A replaced file is
     * deleted in the background and deleteListener is told.
     */
    public void setPath(final String key, String path) {
        CacheItem item = obtain(key);
        // Null is stored as "" so filename stays non-null, which the writeUTF in save needs.
        String newPath = path != null ? path : "";
        // Setting the same path again changes nothing and keeps the downloaded flag.
        if (item == null || newPath.equals(item.filename)) {
            return;
        }
        final String oldPath = item.filename;
        item.filename = newPath;
        item.downloaded = false;
        // Only an old file present on disk is deleted, and only then is the listener told.
        if (new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    // The listener is read when the delete finishes, so whichever listener is set
                    // at that moment is told.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * A path in the cache directory named after the URL's last segment, used by no file on disk
     * and no entry of this map.
     */
    public String generatePath(String url) {
        String name = url != null ? Uri.parse(url).getLastPathSegment() : null;
        // Characters outside A-Za-z0-9._- become "_" and leading dots are dropped. "My Song.mp3"
        // gives "My_Song.mp3", and ".hidden" gives "hidden".
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "") : "";
        if (name.isEmpty()) {
            name = "audio";
        }
        // With leading dots gone, dot is either -1 or above 0. A name without a dot gets no
        // extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Taken names are numbered: "a.mp3", then "a-1.mp3", then "a-2.mp3". Paths held by entries
        // count as taken too, since an assigned file may not be downloaded yet. The path is not
        // reserved until setPath stores it.
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.brarolio.laguriofebrianoffline/files/audio_cache").getPath();
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // A null status is ignored. Otherwise the listener hears every call, whether the status
        // changed or not.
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
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** Adds copies of the entries of other that this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself or into EMPTY does nothing.
        if (other == null || other == this || this == EMPTY) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // putIfAbsent keeps this map's own entry when both maps hold a key.
            this.items.putIfAbsent(entry.getKey(), entry.getValue().copy());
        }
    }

    /** Reads the cache file of the app's private files; a missing one throws FileNotFoundException. */
    static synchronized AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Format: an int count, then for each entry its key, status name, downloaded flag,
            // filename and progress. A short file throws EOFException, and an unknown status name
            // throws IllegalArgumentException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.filename = in.readUTF();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    /** Writes the entries to the cache file in the form that load reads. */
    void save(Context context, String filename) throws IOException {
        // The copy fixes the entries before writing, so the count written matches the entries that
        // follow even if the map changes meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(this.items);
        synchronized (AudioCacheMap.class) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeInt(snapshot.size());
                for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.downloaded);
                    // writeUTF throws on a null string and on one longer than 65535 encoded bytes.
                    out.writeUTF(item.filename);
                    out.writeInt(item.progress);
                }
            }
        }
    }

    private CacheItem obtain(String key) {
        if (key == null || this == EMPTY) {
            return null;
        }
        // putIfAbsent makes racing callers share the first item stored.
        CacheItem created = new CacheItem();
        CacheItem item = this.items.putIfAbsent(key, created);
        return item != null ? item : created;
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
