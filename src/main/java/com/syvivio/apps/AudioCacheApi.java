/*
 * Declares what a bound client may ask of the audio cache service: load and merge or switch cache
 * files, start, cancel or delete downloads, update an item's status, progress and downloaded flag,
 * and read an item, the cache directory, or a URI's file path and name. Every per-item call is
 * keyed by the source URI fromUri.
 */
package com.syvivio.apps;

import android.app.PendingIntent;

// What a client bound to AudioCacheService can ask of it
public interface AudioCacheApi {
    void loadAndMerge(String filename);
    void switchCache(String filename);
    boolean downloadFile(String fromUri);
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    void cancelDownload(String fromUri);
    boolean deleteCachedFile(String fromUri);
    void setStatus(String fromUri, CacheItem.CacheStatus status);
    void setProgress(String fromUri, int percent);
    void setProgressAndStatus(String fromUri, int percent, CacheItem.CacheStatus status);
    void setDownloaded(String fromUri, boolean downloaded);
    CacheItem getCacheItem(String fromUri);
    String getCacheDirectory();
    boolean containsItem(String fromUri);
    boolean isCached(String fromUri);
    String getFilePath(String fromUri);
    String getFileName(String fromUri);
}
