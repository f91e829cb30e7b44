/*
 * Runs the cache service under Robolectric against a loopback HttpServer that serves a 40000-byte
 * audio body, a stalled variant and an HTML page. A receiver records every local broadcast of the
 * four senders in order. AsyncTask work goes to a paused executor that only idle() drains. The
 * helper IntentServices are never started by the framework: each test takes the intent the service
 * asked to start and runs it itself through run or runNext. setUp and tearDown swap java.io.tmpdir
 * and clear the static cache maps, so tests do not see each other's state.
 */
package com.syvivio.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives AudioCacheService as its host does, and its helper services as it starts them, against a
 * local HTTP server; then the rules of AudioCacheMap.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key; a test appends the name, as in EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.syvivio.apps.extra.";
    /**
     * Prefix of the actions the service accepts through onStartCommand, such as ACTION +
     * "DOWNLOAD".
     */
    private static final String ACTION = "com.syvivio.apps.AudioCache.action.";
    /**
     * Large enough that respond() can send the first 1000 bytes, pause, and then send the
     * remaining 39000.
     */
    private static final byte[] AUDIO = new byte[40000];
    static {
        Arrays.fill(AUDIO, (byte) 7);
    }

    /**
     * Every matching local broadcast in arrival order; got() and last() read from it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
    };
    /**
     * Started-service intents drained from the shadow but not yet claimed, newest first.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * AsyncTasks queue here instead of running, so a test can act before a deletion finishes, as
     * the onDestroy test does.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * served opens once the stalled handler has sent its first 1000 bytes; release lets it finish.
     * The handler waits at most 5 seconds.
     */
    private final CountDownLatch served = new CountDownLatch(1), release = new CountDownLatch(1);
    private Application context;
    private String tmpdir;
    private HttpServer server;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache directory, where the downloads go
        tmpdir = System.setProperty("java.io.tmpdir", context.getCacheDir().getPath());
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", x -> respond(x, "audio/mpeg", false));
        server.createContext("/slow.mp3", x -> respond(x, "audio/mpeg", true));
        server.createContext("/page", x -> respond(x, "text/html; charset=utf-8", false));
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The first entry of each row names the sender and the rest name its broadcasts; the loop
        // below turns {"AudioCache", "SAVED"} into com.syvivio.apps.AudioCache.broadcast.SAVED.
        String[][] broadcasts = {
            {"AudioCache", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"},
            {"FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
            {"AudioCacheLoader", "LOADED", "FILE_NOT_FOUND", "ERROR"},
            {"AudioCacheUpdater", "SAVED", "ERROR"}};
        for (String[] sender : broadcasts)
            for (int i = 1; i < sender.length; i++)
                filter.addAction("com.syvivio.apps." + sender[0] + ".broadcast." + sender[i]);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The test talks to the service through the api handle reached from its binder, exactly as
        // a bound client would.
        api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(context, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown() throws Exception {
        // LocalBroadcastManager and the cache maps are static: leave no receiver and no map behind
        service.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
        // Clears every map name a test registers, so the next test cannot reuse an in-memory map.
        for (String name : new String[] {"main.cache", "a.cache", "b.cache", "other.cache", "saved.cache"})
            AudioCacheService.putCache(name, null);
        // Restores the value saved in setUp.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Declares the full length and flushes the first 1000 bytes, so the client sees the headers
     * and some progress before the rest arrives; with slow set, it blocks until release opens or 5
     * seconds pass.
     */
    private void respond(HttpExchange x, String type, boolean slow) throws java.io.IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(AUDIO, 0, 1000);
            out.flush();
            if (slow) {
                served.countDown();
                release.await(5, TimeUnit.SECONDS);
            }
            out.write(AUDIO, 1000, AUDIO.length - 1000);
        } catch (InterruptedException e) {
            // An interrupted handler fails loudly instead of sending a short body.
            throw new AssertionError(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the file deletions and the main looper until both are idle. */
    private void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
    }

    /** The latest intent not taken yet that the services started for the given class, or null. */
    private Intent started(Class<?> c) {
        for (Intent i; (i = shadowOf(context).getNextStartedService()) != null; )
            started.add(0, i);
        for (Intent i : started)
            if (i.getComponent().getClassName().equals(c.getName())) {
                started.remove(i);
                return i;
            }
        return null;
    }

    /**
     * Builds and creates a real service instance for the intent, passes the intent to Host.handle,
     * then drains the looper and executor so that its broadcasts are recorded.
     */
    private void run(Class<? extends IntentService> c, Intent intent) throws Exception {
        IntentService s = Robolectric.buildService(c, intent).create().get();
        Host.handle(s, intent);
        idle();
    }

    /**
     * Runs the latest intent started for c; the test fails inside run if there is none.
     */
    private void runNext(Class<? extends IntentService> c) throws Exception {
        run(c, started(c));
    }

    /** The names of the received broadcasts of one sender ("AudioCache", "FileDownloader", ...). */
    private List<String> got(String sender) {
        List<String> names = new ArrayList<>();
        for (Intent i : received)
            if (i.getAction().startsWith("com.syvivio.apps." + sender + ".broadcast.") && !i.getAction().endsWith("STATUS_CHANGE"))
                names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        return names;
    }

    /**
     * The action is given without the package prefix, as in "AudioCache.broadcast.SAVED"; the scan
     * runs from the end, so the newest match wins, and none fails the test.
     */
    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).getAction().equals("com.syvivio.apps." + action))
                return received.get(i);
        throw new AssertionError("no " + action);
    }

    /**
     * The same intent the host sends to ask for a download; tests add OVERWRITE or AUTOPLAY extras
     * to it.
     */
    private Intent download(String uri) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void downloadFetchesTheFileAutoplaysAndSavesTheCache() throws Exception {
        // A current cache file is needed so that the end of the download has a file name to save
        // the map under.
        api.switchCache("main.cache");
        String uri = url("/a.mp3");
        // The autoplay target is a global broadcast, so it appears in the shadow's broadcast list
        // rather than in received.
        PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        Intent request = started(FileDownloader.class);
        // The request asks the server only for audio types.
        assertEquals("audio/*", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        run(FileDownloader.class, request);

        List<String> steps = got("FileDownloader");
        // At least one PROGRESS sits between DOWNLOADING and DOWNLOADED, because respond() flushes
        // 1000 bytes before the rest.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS"), steps.subList(0, 2));
        assertEquals("DOWNLOADED", steps.get(steps.size() - 1));
        // TOTAL_BYTES comes from the declared length of 40000.
        assertEquals(AUDIO.length, last("FileDownloader.broadcast.PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), got("AudioCache"));
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(api.getFilePath(uri), path);
        // The bytes on disk must equal the served body exactly.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(api.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, api.getCacheItem(uri).status);
        // Index 0: the autoplay PendingIntent is the first global broadcast of the test.
        assertEquals("test.PLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());
        assertEquals("DOWNLOADED", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

        // The last download ended: the dirty map is saved under the current file
        runNext(AudioCacheSaver.class);
        assertEquals("main.cache", last("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reads the saved file back through a separate map, independent of the service's copy.
        assertTrue(AudioCacheMap.load(context, "main.cache").isCached(uri));

        assertTrue(api.downloadFile(uri));
        idle();
        // Index 3 follows DOWNLOADING, DOWNLOADED and SAVED in the AudioCache list.
        assertEquals("ALREADY_IN_CACHE", got("AudioCache").get(3));
        assertNull(started(FileDownloader.class));

        // A URI found in the cache is no download: the end of the next one saves the map again
        api.downloadFile(url("/a.mp3?again"));
        // The query makes a distinct URI while HttpServer still routes it to the /a.mp3 handler by
        // path.
        runNext(FileDownloader.class);
        assertTrue(started(AudioCacheSaver.class) != null);
    }

    @Test
    public void downloaderRefusesUnacceptableTypes() throws Exception {
        String uri = url("/page");
        api.downloadFile(uri);
        runNext(FileDownloader.class);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), got("FileDownloader"));
        String message = last("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
        // The error message names the refused content type.
        assertTrue(message, message.contains("text/html"));
        // The service forwards the downloader's message unchanged in its FILE extra.
        assertEquals(message, last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheStatus.ERROR, api.getCacheItem(uri).status);
        assertFalse(api.isCached(uri));
        // The refused body leaves no file behind at the target path.
        assertFalse(new File(api.getFilePath(uri)).exists());
    }

    @Test
    public void failedOverwriteKeepsTheCachedFile() throws Exception {
        String uri = url("/a.mp3");
        api.downloadFile(uri);
        runNext(FileDownloader.class);
        File file = new File(api.getFilePath(uri));
        server.removeContext("/a.mp3");
        // From now on the URI answers 404 with no body, since -1 means no response body.
        server.createContext("/a.mp3", x -> {
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        // OVERWRITE forces a new download even though the file is already cached; startId 2
        // follows the start behind downloadFile.
        service.onStartCommand(download(uri).putExtra(EXTRA + "OVERWRITE", true), 0, 2);
        runNext(FileDownloader.class);
        assertEquals("ERROR", got("AudioCache").get(got("AudioCache").size() - 1));
        assertTrue(api.isCached(uri));
        // The failed overwrite leaves the earlier 40000 bytes untouched.
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsTheRunningTransfer() throws Exception {
        String uri = url("/slow.mp3");
        api.downloadFile(uri);
        Intent request = started(FileDownloader.class);
        // Built and driven by hand, so that the transfer can run on its own thread while the test
        // thread cancels it.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // The transfer is now stalled inside respond(), between the two writes.
        assertTrue(served.await(5, TimeUnit.SECONDS));
        api.cancelDownload(uri);
        // The cancel request that the service started is delivered to the running downloader while
        // its worker is still blocked.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        // Lets the server finish and the worker notice the cancel; join waits at most 5 seconds.
        release.countDown();
        worker.join(5000);
        idle();
        List<String> steps = got("FileDownloader");
        assertEquals("CANCELLED", steps.get(steps.size() - 1));
        assertFalse(steps.contains("DOWNLOADED"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, api.getCacheItem(uri).status);
        // A cancelled transfer leaves no partial file at the target path.
        assertFalse(new File(api.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = url("/a.mp3");
        api.downloadFile(uri);
        runNext(FileDownloader.class);
        File file = new File(api.getFilePath(uri));
        // DELETE arrives as a start command, as a host would send it; the deletion itself runs on
        // the paused executor, hence idle().
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        idle();
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(api.isCached(uri));
        // A deleted item stays in the map, with status back at READY.
        assertEquals(CacheItem.CacheStatus.READY, api.getCacheItem(uri).status);

        // A directory that is not empty cannot be deleted
        assertTrue(new File(file, "inside").mkdirs());
        api.setDownloaded(uri, true);
        api.deleteCachedFile(uri);
        idle();
        assertEquals("Unable to delete " + file.getPath(), last("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The failed delete leaves the item marked as cached.
        assertTrue(api.isCached(uri));
    }

    @Test
    public void deletionEndingAfterTheServiceIsDestroyedIsStillRecorded() throws Exception {
        api.switchCache("main.cache");
        String uri = url("/a.mp3");
        api.downloadFile(uri);
        runNext(FileDownloader.class);
        File file = new File(api.getFilePath(uri));
        api.deleteCachedFile(uri);
        // The deletion is still queued on the paused executor when the service is destroyed;
        // idle() then runs it.
        service.onDestroy();
        idle();
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // The result lands in the static map registered under main.cache, which outlives the
        // service.
        assertFalse(AudioCacheService.getCache("main.cache").isCached(uri));
    }

    @Test
    public void savedCacheLoadsIntoAnotherServiceAndUnchangedIsNotSavedAgain() throws Exception {
        // Adding an item marks the map as changed, which ONLY_IF_CHANGED needs before a save is
        // started.
        api.setStatus("http://x/1.mp3", CacheItem.CacheStatus.QUEUED);
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        runNext(AudioCacheSaver.class);
        assertEquals(Arrays.asList("SAVED"), got("AudioCache"));
        service.onStartCommand(save, 0, 2);
        // Nothing has changed since the save, so no second saver starts.
        assertNull(started(AudioCacheSaver.class));

        // Drops the in-memory map, so the other service has to load it from the file.
        AudioCacheService.putCache("saved.cache", null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.switchCache("saved.cache");
        // The loader has not run yet, so the item is not there.
        assertFalse(other.containsItem("http://x/1.mp3"));
        runNext(AudioCacheLoader.class);
        assertEquals("saved.cache", last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The item's QUEUED status survives the save and the load.
        assertEquals(CacheItem.CacheStatus.QUEUED, other.getCacheItem("http://x/1.mp3").status);
        other.onDestroy();
    }

    @Test
    public void loaderReportsMissingAndUnreadableFiles() throws Exception {
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"), 0, 1);
        runNext(AudioCacheLoader.class);
        try (FileOutputStream out = context.openFileOutput("junk.cache", Context.MODE_PRIVATE)) {
            // Bytes that are not a serialized cache, to make the load fail as unreadable.
            out.write("not a cache".getBytes("UTF-8"));
        }
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "junk.cache"), 0, 2);
        runNext(AudioCacheLoader.class);
        assertEquals(Arrays.asList("FILE_NOT_FOUND", "ERROR"), got("AudioCacheLoader"));
        // Both failures reach the service and come out as its own ERROR broadcast.
        assertEquals(Arrays.asList("ERROR", "ERROR"), got("AudioCache"));
        // A file that failed to load registers no map under its name.
        assertNull(AudioCacheService.getCache("junk.cache"));
    }

    @Test
    public void firstSwitchKeepsTheItemsCollectedBefore() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setDownloaded("http://x/saved.mp3", true);
        saved.save(context, "a.cache");
        // Recorded before any switchCache, in the map the service starts with.
        api.setStatus("http://x/early.mp3", CacheItem.CacheStatus.QUEUED);
        api.switchCache("a.cache");
        runNext(AudioCacheLoader.class);
        assertTrue(api.isCached("http://x/saved.mp3"));
        // The items loaded from a.cache and the one collected before the switch are both kept.
        assertEquals(CacheItem.CacheStatus.QUEUED, api.getCacheItem("http://x/early.mp3").status);
    }

    @Test
    public void loadAndMergeFoldsAnotherFileIntoTheCurrentMap() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setDownloaded("http://x/old.mp3", true);
        old.save(context, "other.cache");
        api.setStatus("http://x/new.mp3", CacheItem.CacheStatus.QUEUED);
        // Merges into the current map instead of switching to other.cache.
        api.loadAndMerge("other.cache");
        runNext(AudioCacheLoader.class);
        assertEquals("other.cache", last("AudioCache.broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(api.isCached("http://x/old.mp3"));
        assertTrue(api.containsItem("http://x/new.mp3"));
        // The merged file is deleted and not asked for again
        assertFalse(context.getFileStreamPath("other.cache").exists());
        // Asking again for the merged, now deleted, file starts no loader.
        api.loadAndMerge("other.cache");
        assertNull(started(AudioCacheLoader.class));
    }

    @Test
    public void downloadTaggedWithAnotherFileIsRecordedInThatFile() throws Exception {
        String uri = url("/a.mp3");
        api.switchCache("a.cache");
        api.downloadFile(uri);
        // The download was requested under a.cache; after the switch the current b.cache map does
        // not hold it.
        api.switchCache("b.cache");
        assertFalse(api.containsItem(uri));
        runNext(FileDownloader.class);
        Intent update = started(AudioCacheUpdater.class);
        // The finished download is recorded in the file it was requested under rather than in the
        // current map.
        assertEquals("a.cache", update.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        run(AudioCacheUpdater.class, update);
        assertEquals(uri, last("AudioCacheUpdater.broadcast.SAVED").getStringExtra(EXTRA + "KEY"));
        assertEquals(uri, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheMap.load(context, "a.cache").isCached(uri));
        api.switchCache("a.cache");
        assertTrue(api.isCached(uri));

        // A file that is neither registered nor saved cannot be updated
        run(AudioCacheUpdater.class, new Intent(update).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "none.cache"));
        assertEquals("ERROR", got("AudioCacheUpdater").get(1));
    }

    @Test
    public void failedDownloadTaggedWithAnotherFileEndsAndCanBeAskedAgain() throws Exception {
        String uri = url("/page");
        api.switchCache("a.cache");
        api.downloadFile(uri);
        api.switchCache("b.cache");
        // The HTML reply makes the download fail while a.cache is no longer current.
        runNext(FileDownloader.class);
        assertFalse(service.isDownloading(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // With the failed attempt ended, the same URI can be requested again, and a new downloader
        // starts.
        assertTrue(api.downloadFile(uri));
        assertTrue(started(FileDownloader.class) != null);
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, so a third item evicts one; there is no delete callback until after the
        // reload.
        AudioCacheMap map = new AudioCacheMap(2, null);
        new File(map.getDirectory()).mkdirs();
        String a = "http://x/a.mp3", b = "http://x/b.mp3";
        for (String uri : new String[] {a, b}) {
            // Empty files stand in for downloads so that eviction has something to delete.
            map.setFileName(uri, map.makeFileName(uri));
            map.setDownloaded(uri, true);
            assertTrue(new File(map.getFilePath(uri)).createNewFile());
        }
        String pathA = map.getFilePath(a), pathB = map.getFilePath(b);
        // Saved and read back, the map keeps its size and its order of use
        map.save(context, "lru.cache");
        map = AudioCacheMap.load(context, "lru.cache");
        map.deleteCallback = (uri, path, ok) -> deleted.add(uri + " " + path + " " + ok);

        // Reading a makes it the most recent, so b is the least recently used and c evicts b,
        // leaving a and c.
        map.getStatus(a);
        map.setStatus("http://x/c.mp3", CacheItem.CacheStatus.QUEUED);
        // Eviction deletes the file on the executor; idle() runs it so the callback fires.
        idle();
        assertEquals(Arrays.asList(b + " " + pathB + " true"), deleted);
        assertFalse(new File(pathB).exists());
        assertFalse(map.contains(b));
        assertTrue(map.contains(a) && map.contains("http://x/c.mp3"));

        // A file already gone is reported as not deleted; an item never downloaded has no file
        assertTrue(new File(pathA).delete());
        map.setStatus("http://x/d.mp3", CacheItem.CacheStatus.QUEUED);
        map.setStatus("http://x/e.mp3", CacheItem.CacheStatus.QUEUED);
        idle();
        assertEquals(Arrays.asList(b + " " + pathB + " true", a + " " + pathA + " false"), deleted);
        assertFalse(map.contains("http://x/c.mp3"));
    }

    @Test
    public void missingItemsReadAsEmptyEachUriGetsItsOwnFileAndEveryStatusIsHeard() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // A URI not in the map yields a default item with status READY, not downloaded and an
        // empty file name.
        CacheItem missing = map.getItem("http://x/none.mp3");
        assertEquals(CacheItem.CacheStatus.READY, missing.status);
        assertFalse(missing.downloaded);
        assertEquals("", missing.fileName);
        assertEquals("", map.getFilePath("http://x/none.mp3"));
        // Reading a missing item does not add it to the map.
        assertFalse(map.contains("http://x/none.mp3"));

        String uri = "http://x/a/t.mp3";
        String name = map.makeFileName(uri);
        // Different directories or queries give different names, while the same URI always gives
        // the same name.
        assertEquals(3, new HashSet<>(Arrays.asList(name, map.makeFileName("http://x/b/t.mp3"), map.makeFileName(uri + "?v=2"))).size());
        assertEquals(name, map.makeFileName(uri));
        map.setFileName(uri, name);
        // The file path is the map's directory joined with the stored name.
        assertEquals(new File(map.getDirectory(), name).getPath(), map.getFilePath(uri));

        List<String> heard = new ArrayList<>();
        map.statusListener = (u, status) -> heard.add(status.name());
        map.setStatus(uri, CacheItem.CacheStatus.QUEUED);
        // Both setters notify the listener once each, and the progress value of 50 is stored on
        // the item.
        map.setProgressAndStatus(uri, 50, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), heard);
        assertEquals(50, map.getItem(uri).progress);
    }
}
