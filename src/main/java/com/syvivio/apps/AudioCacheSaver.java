/*
 * Runs as a foreground service on the IntentService worker thread. It fetches the map
 * AudioCacheService holds under the FILENAME extra and serializes it to the private file of that
 * name. It then broadcasts a local action ending in SAVED or ERROR, copying all of the request's
 * extras into the reply. A name with no registered map gives ERROR and leaves the file untouched.
 */
package com.syvivio.apps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the map registered under a cache file's name (AudioCacheService.getCache) to the app's private file of that name
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go to the foreground; it shares the
        // cache service's notification id, and the system keeps that notification while either runs
        startForeground(R.id.audio_download_notification, notification(this));
    }

    // What the saver and the updater show while they run in the foreground
    static Notification notification(Context context) {
        // Only a small icon is set, on the channel id audio_cache; the notification carries no
        // title or text.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvivio.apps.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR unless save completes, covering both a missing map and a failed write.
        String result = "ERROR";
        if (cache != null) {
            try {
                // save holds the map's lock while writing, so setters from other threads wait
                // until the file is written.
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syvivio.apps.AudioCacheSaver.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtras(intent));
    }
}
