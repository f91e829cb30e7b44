/*
 * Marks one URI as downloaded in a named cache file. It uses the map AudioCacheService still holds
 * under AUDIO_CACHE_FILENAME, or else reads it from disk. It stores the file name from PATH, sets
 * the downloaded flag and DOWNLOADED status, writes the map back and broadcasts a local action
 * ending in SAVED or ERROR. Requests run one at a time on the IntentService worker thread, in the
 * foreground like AudioCacheSaver.
 */
package com.syvivio.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the current one
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.syvivio.apps.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, as AudioCacheSaver is
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        // Stays SAVED unless loading or saving throws.
        String result = "SAVED";
        try {
            // The file's map is in memory while the service keeps it registered, else it is read
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
                cache = AudioCacheMap.load(this, filename);
            // Only the last path segment is kept; for example, a PATH ending in
            // audio_cache/abc.mp3 stores abc.mp3. getFilePath later rejoins it with the cache
            // directory, so PATH has to lie in that directory to resolve to the same file. A new
            // key is added here and may evict another item.
            cache.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            cache.setDownloaded(key, true);
            // Each setter takes the lock separately. Only a registered map can have a status
            // listener to notify; a freshly loaded one has none.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Saved even when the map was the registered one, so the file matches memory.
            cache.save(this, filename);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The reply carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syvivio.apps.AudioCacheUpdater.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtras(intent));
    }
}
