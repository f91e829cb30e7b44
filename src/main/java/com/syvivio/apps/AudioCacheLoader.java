/*
 * Handles one request at a time on the IntentService worker thread. It reads the FILENAME extra,
 * deserializes the map saved in that private file and registers it with
 * AudioCacheService.putCache. It then broadcasts the outcome inside this process as an action
 * ending in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.syvivio.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache file from the app's private files and registers its map under the file's name (AudioCacheService.putCache)
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvivio.apps.extra.FILENAME");
        String result = "LOADED";
        try {
            // putCache runs only after load returns, so on any failure nothing is registered under
            // the name.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The reply carries FILENAME and MERGE_AND_DELETE back
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syvivio.apps.AudioCacheLoader.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtras(intent));
    }
}
