/*
 * A single callback that receives the item's URI and its new status.
 */
package com.syvivio.apps;

// Hears every status change of the items in an AudioCacheMap
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
