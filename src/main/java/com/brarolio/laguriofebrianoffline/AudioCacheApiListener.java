/*
 * Receives the key and new status each time AudioCacheMap.setStatus changes an entry.
 */
package com.brarolio.laguriofebrianoffline;

public interface AudioCacheApiListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
