/*
 * Records one cached URI's file name, completeness, byte progress and download status; being
 * Serializable with a fixed serialVersionUID lets it be written and read back.
 */
package com.syvivio.apps;

import java.io.Serializable;

// One URI of the audio cache: its file in the cache directory, whether that file is complete, and its download state
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean downloaded;
    int progress;
    CacheStatus status = CacheStatus.READY;

    // What a URI the cache does not hold reads as
    public static CacheItem empty() {
        // A fresh item has an empty file name, is not downloaded, has progress 0 and status READY.
        return new CacheItem();
    }
}
