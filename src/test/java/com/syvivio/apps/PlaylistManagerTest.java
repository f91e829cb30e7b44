/*
 * Exercises each playlist manager IntentService by building the service, calling onHandleIntent
 * with LOAD, EXPAND, SAVE or CANCEL intents, and collecting the local broadcasts it sends. Static
 * helpers on the manager, such as the current playlist and stored status, are reached by
 * reflection under either of two method names. setUp clears the current playlist and registers one
 * receiver for the five broadcast actions, and each handle call idles the main looper so those
 * broadcasts arrive before assertions. Tests check broadcast order and extras, the stored
 * PlaylistStatus and the shared AudioService.playlist.
 */
package com.syvivio.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives each of the ten playlist managers through the intents the host delivers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix plus a name such as FILENAME or STATUS; unlike actions, they do
     * not include the manager's key.
     */
    private static final String EXTRA = "com.syvivio.apps.PlaylistManager.extra.";
    /**
     * Name of a file in app-private storage used for saves and loads; getFileStreamPath resolves
     * it.
     */
    private static final String FILE = "playlist.dat";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // Each key becomes the class Audioplayer_<key>_PlaylistManager.
        for (String key : new String[] {"1617022658_8d73d2ed82", "1617022879_055654f117", "1617023038_34dc18225c",
                "1617024151_b779c46e7f", "1617024247_191581cc04", "1617029139_984042830a", "1617029180_129073d0bd",
                "1617029260_5f2cd18fcc", "1617029332_b1a85ca64d", "1617029366_f6cb065ede"})
            list.add(new Object[] {key});
        return list;
    }

    private final String key;
    private final Class<? extends IntentService> manager;
    /**
     * Filled by the receiver registered in setUp, in delivery order; tests clear it between
     * phases.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application context;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String key) throws ClassNotFoundException {
        this.key = key;
        manager = (Class<? extends IntentService>) Class.forName("com.syvivio.apps.Audioplayer_" + key + "_PlaylistManager");
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The current playlist is static state on the manager class, so it is reset before each
        // test to keep an earlier test's playlist out of this one.
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches only if it lists every category the intent carries, so adding
        // DEFAULT lets broadcasts carrying it through; intents with no categories match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix() + "broadcast." + b);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, filter);
    }

    /**
     * Actions are namespaced per manager, e.g.
     * com.syvivio.apps.Audioplayer_<key>.PlaylistManager.action.LOAD.
     */
    private String prefix() { return "com.syvivio.apps.Audioplayer_" + key + ".PlaylistManager."; }

    private Object callStatic(String[] names, Class<?>[] types, Object... args) throws Exception {
        // Candidate names are tried in order, and the first method with that name and exactly
        // these parameter types wins.
        for (String name : names)
            for (Method m : manager.getDeclaredMethods())
                if (m.getName().equals(name) && Arrays.equals(m.getParameterTypes(), types)) {
                    m.setAccessible(true);
                    // With a null receiver the method must be static; a non-static match makes
                    // invoke throw NullPointerException.
                    return m.invoke(null, args);
                }
        // Reached only when no candidate matches; the message lists every name tried.
        throw new NoSuchMethodException(Arrays.toString(names));
    }

    private void setCurrent(Playlist p) throws Exception {
        callStatic(new String[] {"setCurrentPlaylist", "setLastPlaylist"}, new Class<?>[] {Playlist.class}, p);
    }

    private Playlist current() throws Exception {
        return (Playlist) callStatic(new String[] {"getCurrentPlaylist", "getLastPlaylist"}, new Class<?>[0]);
    }

    private PlaylistStatus storedStatus() throws Exception {
        // The status helpers take a ContextWrapper, and the Application passed here is one.
        return (PlaylistStatus) callStatic(new String[] {"readStatus", "getStatus"}, new Class<?>[] {ContextWrapper.class}, context);
    }

    private Intent intent(String action) {
        return new Intent(prefix() + "action." + action, null, context, manager);
    }

    private IntentService handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent runs on the test thread, and idling then delivers the
        // LocalBroadcastManager broadcasts, which are posted to the main looper.
        Host.handle(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private IntentService handle(Intent intent) throws Exception {
        // A fresh service is built for each intent, so no instance state carries over;
        // cancelStopsLoadAndExpand uses the two-argument form to keep one instance.
        return handle(Robolectric.buildService(manager, intent).create().get(), intent);
    }

    private Intent load(String filename) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(boolean save) {
        // All managers expand from one screen's arrays; expandThenSaveThenLoad expects two tracks
        // from them, Nocturne first and Etude second.
        String arrays = "audioplayer_1617029139_984042830a_";
        android.content.res.Resources r = context.getResources();
        // SAVE_AFTER_EXPANDING decides whether PLAYLIST_SAVED follows PLAYLIST_EXPANDED, as the
        // tests expect.
        return intent("EXPAND").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
                .putExtra(EXTRA + "FILES_RES_ID", r.getIdentifier(arrays + "files", "array", context.getPackageName()))
                .putExtra(EXTRA + "TITLES_RES_ID", r.getIdentifier(arrays + "titles", "array", context.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", r.getIdentifier(arrays + "descriptions", "array", context.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", r.getIdentifier(arrays + "track_types", "array", context.getPackageName()));
    }

    private Playlist playlist() {
        Playlist p = new Playlist();
        // The id carries the key so that the PLAYLIST_ID extra can be traced back to this manager.
        p.id = "p-" + key;
        p.title = "Mix";
        return p;
    }

    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent i : received)
            names.add(i.getAction().substring(prefix().length() + "broadcast.".length()));
        return names;
    }

    private String lastStatusExtra() {
        // Reads the STATUS extra of the most recent broadcast and fails if none was received.
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandThenSaveThenLoadGivesBackTheTracks() throws Exception {
        setCurrent(playlist());
        // Expanding with save set yields two broadcasts in this order, and the stored status ends
        // as SAVED.
        handle(expand(true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals("p-" + key, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, received.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, storedStatus());
        Playlist expanded = current();
        // The expanded playlist is shared through AudioService's static field, and the title set
        // in playlist() survives expansion.
        assertEquals(expanded, AudioService.playlist);
        assertEquals(2, expanded.tracks.size());
        assertEquals("Nocturne", expanded.tracks.get(0).title);
        assertEquals("Mix", expanded.title);

        // Clearing the current playlist and the recorded broadcasts makes the load below the only
        // source of both.
        setCurrent(null);
        received.clear();
        handle(load(FILE));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        assertEquals(FILE, received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p-" + key, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load stores FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        Playlist loaded = current();
        assertEquals("p-" + key, loaded.id);
        assertEquals("Etude", loaded.tracks.get(1).title);
        assertEquals("/sdcard/Music/Piano/Etude.mp3", loaded.tracks.get(1).location);
        assertEquals("file", loaded.tracks.get(1).trackType);
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        setCurrent(playlist());
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());
        // Backdating the saved file by two days, 2 × 86,400,000 ms, makes the next load treat it
        // as stale.
        assertTrue(context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        received.clear();
        handle(load(FILE));
        // A stale file is not loaded; it is reported as PLAYLIST_NOT_LOADED with STATUS STALE.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("STALE", lastStatusExtra());

        // received is not cleared from here on, so the junk and unnamed loads are checked by
        // index: 2 for the third broadcast and 3 for the fourth.
        handle(load("missing.dat"));
        assertEquals("NOT_FOUND", lastStatusExtra());

        // Writes bytes that are not a playlist, so the file exists but reading it fails.
        try (FileOutputStream out = context.openFileOutput("junk.dat", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(load("junk.dat"));
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts().get(2));
        assertEquals("ERROR_LOADING", lastStatusExtra());

        // A LOAD with no FILENAME extra gives the generic ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED, with the same status.
        handle(intent("LOAD"));
        assertEquals("ERROR", broadcasts().get(3));
        assertEquals("ERROR_LOADING", lastStatusExtra());
    }

    @Test
    public void expandAndSaveWithoutCurrentPlaylistFail() throws Exception {
        // setUp left no current playlist, so expanding fails before any save.
        handle(expand(true));
        assertEquals(Arrays.asList("ERROR"), broadcasts());
        assertEquals("ERROR_EXPANDING", lastStatusExtra());
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", lastStatusExtra());
        assertEquals(PlaylistStatus.ERROR_SAVING, storedStatus());
        // The failed save must not create the file.
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        setCurrent(playlist());
        // One instance handles every intent here, so the cancel it receives applies to the EXPAND
        // and LOAD that follow.
        IntentService service = Robolectric.buildService(manager).create().get();
        // CANCEL is delivered through onStartCommand with start id 1, not through onHandleIntent
        // like the other intents.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        handle(service, expand(false));
        assertEquals(Arrays.asList("ERROR"), broadcasts());
        // Expanding after a cancel broadcasts only ERROR and stores CANCELLED_EXPANDING.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, storedStatus());
        received.clear();
        handle(service, load(FILE));
        assertEquals(Arrays.asList("ERROR"), broadcasts());
        assertEquals("CANCELLED_LOADING", lastStatusExtra());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, storedStatus());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() throws Exception {
        // With nothing stored, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, storedStatus());
        // The status lives in shared preferences named by the action prefix without its trailing
        // dot, under the key STATUS; commit writes synchronously, so the read below sees it.
        context.getSharedPreferences("com.syvivio.apps.Audioplayer_" + key + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertEquals(PlaylistStatus.EXPANDING, storedStatus());
        // Both helpers report true for a stored EXPANDING.
        assertTrue((Boolean) callStatic(new String[] {"isExpanding"}, new Class<?>[] {ContextWrapper.class}, context));
        assertTrue((Boolean) callStatic(new String[] {"isSavingOrExpanding", "isBusySaving"}, new Class<?>[] {ContextWrapper.class}, context));
    }
}
