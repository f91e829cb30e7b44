/*
 * Keeps the app's record of cached audio downloads in memory and drives the background services
 * that download files and save, load and update that record. Callers bind to it or send start
 * intents. Each save, load, download or delete request becomes an intent to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. Those services answer with local
 * broadcasts, which the four inner receivers apply to the current map and re-send as AudioCache
 * broadcasts. Shared fields tie the steps together: pendingSaveFile and loadingFile stop a second
 * save or load of the same name while one is open, pendingDownloads and activeDownloads decide
 * when the foreground notification ends, and lastUpdateTime against lastSaveTime decides whether a
 * save is due.
 */
package com.syvivio.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the in-memory AudioCacheMap for the cache file named by currentFilename. It
 * starts the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services,
 * listens for their local broadcasts, and re-announces the results as
 * com.syvivio.apps.AudioCache.broadcast.* actions.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate. It creates the channel on API 26 and later and replaces the download
     * notification on each PROGRESS broadcast.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so later builds change only the text
     * and progress bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Goes up once for each notification shown by download. It goes down when a download ends for
     * the current file or for a URI still in pendingDownloads, and is clamped at 0. Reaching 0
     * saves a dirty cache and removes the foreground notification.
     */
    private int activeDownloads;

    /**
     * Static, so the registered maps outlive one service instance while the process lives.
     * putCache creates it lazily as a ConcurrentHashMap keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * First constructor argument for every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() { return 1024; }
    /**
     * Registers cache under filename, or removes the entry when cache is null. A null or empty
     * filename changes nothing. Example: putCache("a", m) and then putCache("a", null) leaves no
     * entry for "a".
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, for an unknown name, and before the first putCache
     * has created the registry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(filename) : null;
        }
        return null;
    }
    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences.
     * loadAndMerge reads the same key and skips that file afterwards. apply() writes to disk
     * asynchronously and does not report failure.
     */
    private static void markNotFound(Context c, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = c.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handed to every AudioCacheMap this service makes or adopts, so deletions done by a map
     * report back here. Success becomes a DELETED broadcast; failure becomes an ERROR broadcast
     * whose message names the path.
     */
    private AudioCacheMap.Callback deleteCallback = new AudioCacheMap.Callback() {
        @Override
        public void onFileDeleted(final String fromUri, String toPath, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(
                    fromUri,
                    getString(R.string.unable_to_delete_file, toPath)
                );
            }
        }
    };

    /**
     * lastUpdateTime is stamped on every status change and after each load. lastSaveTime is
     * stamped only when the saver confirms the pending save, so a cancelled or failed save leaves
     * the cache dirty.
     */
    private long lastUpdateTime, lastSaveTime;
    /**
     * When non-null, it is told of each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener listener;
    /**
     * Installed on each map that becomes current. Every status change marks the cache dirty, then
     * goes out as a STATUS_CHANGE broadcast carrying the status enum name and the item key, then
     * goes to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            // Stamped before anything else, so isDirty is already true when a save is checked
            // later.
            lastUpdateTime = System.currentTimeMillis();
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.syvivio.apps.AudioCache.broadcast.STATUS_CHANGE");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.syvivio.apps.extra.STATUS", status.name());
            resultIntent.putExtra("com.syvivio.apps.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(resultIntent);
            if (listener != null)
                listener.onStatusChanged(filename, status);
        }
    };
    /**
     * Set in onCreate. All broadcasts here are in-process only, and every receiver below is
     * registered with this same instance.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Empty means no cache file has been chosen yet. switchCache treats that case as the first
     * choice and merges the items already in memory.
     */
    private String currentFilename = "";
    /**
     * pendingSaveFile names the save that is awaiting a saver broadcast, and loadingFile the load
     * awaiting a loader broadcast. queuedFilename is a load to start once the pending save ends.
     * An empty string means none; loadingFile and pendingSaveFile are set to "" in onCreate.
     */
    private String pendingSaveFile, queuedFilename = "", loadingFile;
    /**
     * A map exists from construction. onCreate replaces it if it is null or EMPTY and attaches
     * statusListener. onDestroy sets it to null, which is why every accessor below checks for
     * null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Each receiver is non-null only while it is registered. onCreate registers each one once, and
     * onDestroy unregisters and clears it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs handed to FileDownloader that have not finished yet. It is created on the first add and
     * set back to null once emptied, so null and empty mean the same. download uses it to turn a
     * repeated request into a no-op.
     */
    private Set<String> pendingDownloads;

    /**
     * The binder wraps this instance, so bound clients call the public methods below directly on
     * the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the four registrations below and every broadcast method use this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. Its id "audio_cache" is the one
        // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }
        // The field initializer normally provides a map. This covers a cache left null or set to
        // the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        cache.statusListener = statusListener;
        // The null check keeps a second onCreate on the same instance from registering the
        // receiver twice, which would deliver each broadcast twice.
        if (AudioCacheService.this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syvivio.apps.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.syvivio.apps.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.syvivio.apps.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.syvivio.apps.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.syvivio.apps.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheService.this.downloaderReceiver = new FileDownloaderReceiver();
            if (AudioCacheService.this.downloaderReceiver != null) {
                AudioCacheService.this.localBroadcastManager.registerReceiver(AudioCacheService.this.downloaderReceiver, intentFilter);
            }
        }
        if (AudioCacheService.this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syvivio.apps.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.syvivio.apps.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.syvivio.apps.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheService.this.saverReceiver = new AudioCacheSaverReceiver();
            if (AudioCacheService.this.saverReceiver != null) {
                AudioCacheService.this.localBroadcastManager.registerReceiver(AudioCacheService.this.saverReceiver, intentFilter);
                // With "" stored, no save counts as in flight: startSaver compares the requested
                // name against this field, and a non-empty name never equals "".
                AudioCacheService.this.pendingSaveFile = "";
            }
        }
        if (AudioCacheService.this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syvivio.apps.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.syvivio.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.syvivio.apps.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.syvivio.apps.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheService.this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (AudioCacheService.this.loaderReceiver != null) {
                AudioCacheService.this.localBroadcastManager.registerReceiver(AudioCacheService.this.loaderReceiver, intentFilter);
                // Same reset for loads, so the first startLoader for any non-empty name goes
                // through.
                AudioCacheService.this.loadingFile = "";
            }
        }
        // Receives the replies to SET_DOWNLOADED requests sent for downloads that belong to a
        // cache file other than the current one.
        if (AudioCacheService.this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.syvivio.apps.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.syvivio.apps.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.syvivio.apps.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioCacheService.this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (AudioCacheService.this.updaterReceiver != null) {
                AudioCacheService.this.localBroadcastManager.registerReceiver(AudioCacheService.this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing beyond making sure the service is
     * running, and unknown actions are ignored. START_NOT_STICKY means the system does not
     * recreate the service to redeliver these commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.syvivio.apps.AudioCache.action.START")) {

        } else if (action.equals("com.syvivio.apps.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.syvivio.apps.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
            // the name stays empty and saveCache ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Defaults to false, which saves unconditionally, subject to startSaver's own checks.
            // With true, the save happens only when a change has come after the last confirmed
            // save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.syvivio.apps.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty())
                saveCache(filename);
        }
        else if (action.equals("com.syvivio.apps.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.syvivio.apps.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Uses the same name fallback as SAVE_CACHE. startLoader skips an empty name and a
            // name whose load is already open.
            startLoader(filename);
        }
        else if (action.equals("com.syvivio.apps.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.syvivio.apps.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY and AUTOPLAY_INTENT travel with the download, and FileDownloaderReceiver or
            // AudioCacheUpdaterReceiver sends the PendingIntent once the file is in place.
            String fromUri = intent.getStringExtra("com.syvivio.apps.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.syvivio.apps.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.syvivio.apps.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvivio.apps.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.syvivio.apps.AudioCache.action.DELETE")) {
            // The outcome arrives later as a DELETED or ERROR broadcast, or not at all when the
            // file was already gone.
            String fromUri = intent.getStringExtra("com.syvivio.apps.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download. All downloads share the one notification id, so a
     * later call replaces the notification rather than adding another.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // The cache changed since it was last saved
    private boolean isDirty() {
        // Example: an update at 1000 ms and a confirmed save at 1200 ms give false; a status
        // change at 1300 ms then makes it true.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Lazily built on the "audio_cache" channel. It is ongoing and alerts only once, so repeated
     * progress builds do not sound or vibrate again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Makes filename's map the current cache. If no map is registered for it yet, a new one is
     * registered and a load is started; the LOADED broadcast later calls back here with merge
     * true. If merge is set, the current items are merged into the new map, or into a different
     * existing one, before it replaces the current cache.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap selected = getCache(filename);
        if (selected == null) {
            selected = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            selected.statusListener = AudioCacheService.this.statusListener;
            // Only a fresh map receives the merge before it is registered and its file load
            // starts.
            if (merge && cache != null)
                selected.merge(cache);
            putCache(filename, selected);
            startLoader(filename);
        } else {
            // cacheMaps is static, so a registered map may still hold the callbacks of an earlier
            // service instance; both are pointed at this one.
            selected.deleteCallback = deleteCallback;
            selected.statusListener = AudioCacheService.this.statusListener;
            // The identity check keeps the current map from being merged into itself when filename
            // is already selected.
            if (merge && cache != null && selected != cache)
                selected.merge(cache);
        }
        cache = selected;
        // Set in the same main-thread call as startLoader, so the loader's later LOADED broadcast
        // for this name passes the currentFilename check in AudioCacheLoaderReceiver.
        AudioCacheService.this.currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader with MERGE_AND_DELETE set. AudioCacheLoaderReceiver then folds that
     * file's map into the current one and deletes the file. filename must be non-null. The request
     * is skipped for an empty name, for the current file, and for any file that markNotFound
     * recorded.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.syvivio.apps.extra.FILENAME", filename);
                loadIntent.putExtra("com.syvivio.apps.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Makes filename the current cache. A name equal to the current one returns at once. With no
     * current name, the items already in memory are merged into the selected map. Otherwise the
     * current map is registered and saved under its own name, and the new one is selected without
     * merging. Example: current "a", switch to "b" gives putCache("a", cache), a save of "a", then
     * selectCache("b", false). filename must be non-null.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                // Registered here as well as in startSaver, because startSaver skips its putCache
                // when a save of this name is already pending.
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            // Also reached when cache is null, in which case nothing is saved and no merge
            // happens.
            selectCache(filename, false);
        }
    }

    /**
     * Always saves the current map, whatever map is registered under filename.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The intent carries only the filename, and the map is registered under that name just before
     * the start. A request for the name already pending is skipped. The saver receiver clears
     * pendingSaveFile on SAVED, CANCELLED or ERROR, and onDestroy clears it too. ContextCompat
     * uses startForegroundService on API 26 and later, and plain startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(pendingSaveFile)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(filename, cache);
            saveIntent.putExtra("com.syvivio.apps.extra.FILENAME", filename);
            AudioCacheService.this.pendingSaveFile = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * A request for the name already loading is dropped. loadingFile is cleared by a non-merge
     * LOADED for the current file, and by CANCELLED, FILE_NOT_FOUND or a non-merge ERROR for that
     * name. Starting the queued name here also dequeues it, so the saver receiver does not load it
     * a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.syvivio.apps.extra.FILENAME", filename);
            AudioCacheService.this.loadingFile = filename;
            startService(loadIntent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * ArraySet ignores duplicates, so the DOWNLOADING broadcast adding the same URI again changes
     * nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    final boolean isDownloading(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * A plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already in flight, already on disk, or newly started. Returns
     * false for a null or empty URI, a null cache, or when NetworkUtils.isAvailable() is false. In
     * that last case the item's status is left as it was.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Both conditions must hold: a cached entry whose file no longer exists on disk falls
            // through to a fresh download.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // QUEUED is set before the intent goes out, so cancelDownload can already cancel
                // this URI.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // The mkdirs result is ignored; an existing directory is fine.
                new File(cache.getDirectory()).mkdirs();
                String filename = cache.makeFileName(fromUri);
                // The new name is stored on the item before TO_PATH is read from it below.
                cache.setFileName(fromUri, filename);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.syvivio.apps.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.syvivio.apps.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.syvivio.apps.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.syvivio.apps.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now.
                // FileDownloaderReceiver compares this tag with currentFilename to decide whether
                // the result belongs to the current map or must be sent to AudioCacheUpdater.
                downloadIntent.putExtra("com.syvivio.apps.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.syvivio.apps.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.syvivio.apps.extra.AUTOPLAY_INTENT", autoplayIntent);
                // Always false here; the overwrite argument only decides whether the cache check
                // above is skipped.
                downloadIntent.putExtra("com.syvivio.apps.extra.OVERWRITE", false);
                ArrayList<String> unaccept = new ArrayList<>();
                unaccept.add("text/html");
                // A reply of text/html is listed as unacceptable to the downloader.
                downloadIntent.putStringArrayListExtra("com.syvivio.apps.extra.UNACCEPTABLE_MIME_TYPES", unaccept);
                // Shown before the downloader starts, so the service is in the foreground for the
                // whole download, and activeDownloads counts this download.
                showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
                startService(downloadIntent);
                // Added only after the start. A second call for the same URI now returns true at
                // the top without starting again.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast then
     * sets the status and updates the counters. The explicit component plus action addresses
     * FileDownloader directly.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.syvivio.apps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.syvivio.apps.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.syvivio.apps.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.syvivio.apps.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever NetworkUtils.isAvailable() is true and the item is cached, even if the
     * path is empty or the deletion later fails. An existing file is deleted off the calling
     * thread and reported by a DELETED or ERROR broadcast. A file already missing is reset at
     * once, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File check = new File(path);
                        if (check.exists()) {
                            // The item's map now: cache may be switched, or cleared by onDestroy,
                            // before the deletion ends.
                            final AudioCacheMap map = cache;
                            // onDeleted updates the captured map and never reads the cache field,
                            // so a switch in the meantime cannot send the result to a different
                            // map.
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean result) {
                                    if (result) {
                                        map.setDownloaded(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        AudioCacheService.this.broadcastDeleted(fromUri, path);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(
                                            fromUri,
                                            getString(R.string.unable_to_delete_file, path)
                                        );
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The file is already gone, so only the item's state is reset: not
                            // downloaded, status READY.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no late broadcast reaches a null cache. The dirty check
     * and save run while cache is still set, because startSaver ignores a null map. Then the map's
     * callbacks are detached, so the map kept in cacheMaps no longer calls into this destroyed
     * instance.
     */
    @Override
    public void onDestroy() {
        if (AudioCacheService.this.downloaderReceiver != null) {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver(AudioCacheService.this.downloaderReceiver);
            AudioCacheService.this.downloaderReceiver = null;
        }
        if (AudioCacheService.this.saverReceiver != null) {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver(AudioCacheService.this.saverReceiver);
            AudioCacheService.this.saverReceiver = null;
            // Cleared only while unregistering, because once the saver receiver is gone nothing
            // else would reset it.
            AudioCacheService.this.pendingSaveFile = "";
        }
        if (AudioCacheService.this.loaderReceiver != null) {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver(AudioCacheService.this.loaderReceiver);
            AudioCacheService.this.loaderReceiver = null;
            AudioCacheService.this.loadingFile = "";
        }
        if (AudioCacheService.this.updaterReceiver != null) {
            AudioCacheService.this.localBroadcastManager.unregisterReceiver(AudioCacheService.this.updaterReceiver);
            AudioCacheService.this.updaterReceiver = null;
        }
        // Must run before cache is set to null on the lines below.
        AudioCacheService.this.saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Saves under currentFilename only when dirty. An empty currentFilename makes startSaver do
     * nothing.
     */
    private void saveCurrentCache() {
        if (isDirty()) {
            startSaver(AudioCacheService.this.currentFilename, cache);
        }
    }

    /**
     * This and the following delegating methods act on the current map and do nothing after
     * onDestroy has cleared it.
     */
    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    public final void setProgress(String fromUri, int percent) {
        if (cache != null)
            cache.setProgress(fromUri, percent);
    }

    public final void setProgressAndStatus(String fromUri, int percent, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setProgressAndStatus(fromUri, percent, status);
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(fromUri, downloaded);
    }

    /**
     * Falls back to CacheItem.empty() rather than null, so callers need no null check.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    /**
     * The fallbacks of "" and false here and below are what callers see once onDestroy has cleared
     * the cache.
     */
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    public final boolean containsItem(String fromUri) {
        if (cache != null)
            return cache.contains(fromUri);
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cache != null)
            return cache.isCached(fromUri);
        return false;
    }

    public final String getFilePath(String fromUri) {
        if (cache != null)
            return cache.getFilePath(fromUri);
        return "";
    }

    public final String getFileName(String fromUri) {
        if (cache != null)
            return cache.getFileName(fromUri);
        return "";
    }

    /**
     * Sent by download instead of starting a transfer when the file already exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.syvivio.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.syvivio.apps.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.syvivio.apps.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sent both for downloads into the current map and for downloads recorded by
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.syvivio.apps.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.syvivio.apps.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.syvivio.apps.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sent both by deleteCachedFile's FileDeleter callback and by a map's own deleteCallback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.syvivio.apps.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.syvivio.apps.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.syvivio.apps.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sent after a normal load of the current file and after a successful merge load.
     */
    final void broadcastLoaded(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.syvivio.apps.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.syvivio.apps.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Used for both save and load cancellations; FILENAME names the cache file, not a download.
     */
    final void broadcastCancelled(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.syvivio.apps.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.syvivio.apps.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.syvivio.apps.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.syvivio.apps.extra.FILE", "");
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * FILE carries the item URI here, with the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.syvivio.apps.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.syvivio.apps.extra.ERROR_MESSAGE", message);
        resultIntent.putExtra("com.syvivio.apps.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Handles every FileDownloader broadcast. A result is applied to the current map when the
     * download was tagged with the current file or when the map already holds the URI. A
     * DOWNLOADED result tagged with another file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.syvivio.apps.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.syvivio.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvivio.apps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.syvivio.apps.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Keeps the URI counted as in flight even if it was dropped from the set
                        // earlier.
                        addPendingDownload(fromUri);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.syvivio.apps.AudioCache.broadcast.DOWNLOADING");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.syvivio.apps.extra.FROM_URI", fromUri);
                        resultIntent.putExtra("com.syvivio.apps.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                }
            }

            if ("com.syvivio.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvivio.apps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.syvivio.apps.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.syvivio.apps.extra.AUTOPLAY", false);
                        // CanceledException is ignored, so a cancelled PendingIntent cannot stop
                        // the rest of the bookkeeping.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvivio.apps.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the removal below, since isDownloading reads the set
                        // that is about to change.
                        boolean cancelCount = isCurrent || isDownloading(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // Reset to null so isDownloading and addPendingDownload see the same
                            // empty state as at start.
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started give activeDownloads 2. The first
                        // DOWNLOADED leaves 1 and the notification stays. The second reaches 0,
                        // saves a dirty cache and removes the notification.
                        if (cancelCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above already applied the result because the
                    // current map held the URI.
                    if (!isCurrent) {
                        // The download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("com.syvivio.apps.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0
                         && fromUri != null && fromUri.length() > 0
                         && toPath != null && toPath.length() > 0
                        ) {
                            Intent updateIntent = new Intent("com.syvivio.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, before the three explicit extras below are set.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.syvivio.apps.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            // KEY and PATH are the extras that AudioCacheUpdaterReceiver reads
                            // from the updater's replies.
                            updateIntent.putExtra("com.syvivio.apps.extra.KEY", fromUri);
                            updateIntent.putExtra("com.syvivio.apps.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Only the notification changes here; the map's progress is not touched.
            if ("com.syvivio.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvivio.apps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.syvivio.apps.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.syvivio.apps.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.syvivio.apps.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            // Keeps the text after the last '/', or else after the last backslash,
                            // or else the whole path. Example: "/music/a/song.mp3" gives
                            // "song.mp3".
                            int separatorIndex = toPath.lastIndexOf('/');
                            if (separatorIndex < 0)
                                separatorIndex = toPath.lastIndexOf('\\');
                            if (separatorIndex >= 0)
                                filename = toPath.substring(separatorIndex + 1);
                            else
                                filename = toPath;
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // replaced rather than a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The status is set only when the result concerns the current map.
            if ("com.syvivio.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvivio.apps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                    // Counted off even when a switch left the URI out of the current map.
                    boolean cancelCount = isCurrent || isDownloading(fromUri);
                    if (cancelCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            // With a message, the error text travels in the FILE extra; without one,
            // broadcastError sends an empty FILE.
            if ("com.syvivio.apps.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvivio.apps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String error = intent.getStringExtra("com.syvivio.apps.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.syvivio.apps.AudioCache.broadcast.ERROR");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra("com.syvivio.apps.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                        else
                            broadcastError();
                    }
                    // Counted off even when a switch left the URI out of the current map.
                    boolean cancelCount = isCurrent || isDownloading(fromUri);
                    if (cancelCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for pendingSaveFile, so a reply for an earlier save name is dropped.
     * Each of SAVED, CANCELLED and ERROR clears pendingSaveFile and then starts a queued load if
     * one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syvivio.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.syvivio.apps.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFile)) {
                    // The only place lastSaveTime moves, so only a confirmed save clears the dirty
                    // state.
                    lastSaveTime = System.currentTimeMillis();
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.syvivio.apps.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.syvivio.apps.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(resultIntent);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        // startLoader normally clears it already; this also clears it when
                        // startLoader skipped a name that was already loading.
                        queuedFilename = "";
                    }
                }
            }

            if ("com.syvivio.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.syvivio.apps.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFile)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.syvivio.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.syvivio.apps.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFile)) {
                    broadcastError();
                    AudioCacheService.this.pendingSaveFile = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. MERGE_AND_DELETE marks a load started by loadAndMerge; other loads
     * concern only currentFilename and loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syvivio.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.syvivio.apps.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.syvivio.apps.extra.MERGE_AND_DELETE", false);
                    // The merged file's map is expected in cacheMaps under its own name. If it is
                    // absent, or the name is now current, nothing changes and no broadcast is
                    // sent.
                    if (merge) {
                        boolean wasLoaded = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap loaded = getCache(filename);
                            if (loaded != null) {

                                if (loaded != null) {
                                    loaded.deleteCallback = deleteCallback;
                                    loaded.statusListener = AudioCacheService.this.statusListener;
                                    // The current items go into the loaded map, which becomes the
                                    // current map under currentFilename. Example: current "a" with
                                    // map A, merge file "b" with map B: B receives A's items,
                                    // cache becomes B, cacheMaps maps "a" to B, and "b" is
                                    // removed.
                                    if (loaded != cache && cache != null) {
                                        loaded.merge(cache);
                                    }
                                    AudioCacheService.this.cache = loaded;
                                    putCache(currentFilename, cache);
                                }
                                // The merged file is looked up in the app's private files
                                // directory, and its deletion result is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // the merged file's deletion result is not used
                                        }
                                    }).execute(path);
                                }
                                // Marked so that loadAndMerge never requests this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                wasLoaded = true;
                            }
                        }
                        if (wasLoaded) {
                            // Stamped so that the merged items count as unsaved.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a name that is no longer current is ignored, and loadingFile
                        // stays set.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after selectCache, so a startLoader call inside it for
                            // this same name is skipped instead of loading the file again.
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            }

            if ("com.syvivio.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.syvivio.apps.extra.FILENAME");
                // A reply for any name other than loadingFile is ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            }

            if ("com.syvivio.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.syvivio.apps.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.syvivio.apps.extra.MERGE_AND_DELETE", false);
                // A missing merge file is only marked, so it is not requested again; no error
                // broadcast is sent.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }

            if ("com.syvivio.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.syvivio.apps.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.syvivio.apps.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast and without being
                // marked.
                if (!merge) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                        broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies to the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
     * downloads tagged with another cache file. The counters change only for URIs still in
     * pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.syvivio.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvivio.apps.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.syvivio.apps.extra.PATH");

                    // The autoplay extras are the ones copied from the downloader's broadcast into
                    // the update request.
                    boolean autoplay = intent.getBooleanExtra("com.syvivio.apps.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvivio.apps.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // When this is false, the current-file path has already counted the download
                    // off, so only the broadcast is repeated.
                    boolean cancelCount = isDownloading(fromUri);
                    if (cancelCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            // A cancelled or failed update only settles the counters; no broadcast goes out for
            // either.
            if ("com.syvivio.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvivio.apps.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean cancelCount = isDownloading(fromUri);
                    if (cancelCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("com.syvivio.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.syvivio.apps.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean cancelCount = isDownloading(fromUri);
                    if (cancelCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
