package com.brarolio.laguriofebrianoffline;

/**
 * One entry of an AudioCacheMap: the state of a remote track and of its downloaded copy.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public volatile Status status = Status.NONE;
    public volatile boolean downloaded;
    /** Path of the downloaded file, "" when none is assigned. */
    public volatile String filename = "";
    /** Saved playback position. */
    public volatile int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Each field is read separately, so a copy taken while another thread writes may mix old and
     * new values.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = this.status;
        item.downloaded = this.downloaded;
        item.filename = this.filename;
        item.progress = this.progress;
        return item;
    }
}
