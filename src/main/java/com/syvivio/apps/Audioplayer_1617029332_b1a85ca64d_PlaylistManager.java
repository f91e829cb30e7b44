/*
 * Runs playlist loading, expansion and saving as a queued background service: LOAD, EXPAND and
 * SAVE intents are handled one at a time on a worker thread, while CANCEL is caught in
 * onStartCommand on the main thread so it can reach a loader or expander that is already working.
 * Progress and outcome go into a status that setStatus keeps both in a field and in shared
 * preferences, and the static status queries read the stored copy. Results reach other components
 * as local broadcasts that carry the status, the file name or the playlist id. The static
 * lastPlaylist links the steps: a successful load or expansion stores it, and EXPAND and SAVE take
 * it as their input.
 */
package com.syvivio.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1617029332_b1a85ca64d_PlaylistManager extends IntentService {
    // Prefix of the actions and broadcasts
    private static final String PACKAGE_PREFIX = "com.syvivio.apps.Audioplayer_1617029332_b1a85ca64d.PlaylistManager.";

    // Prefix of the extras
    private static final String EXTRA_PREFIX = "com.syvivio.apps.PlaylistManager.";

    // Name of the preferences file that holds the status
    private static final String PREFERENCES_NAME = "com.syvivio.apps.Audioplayer_1617029332_b1a85ca64d.PlaylistManager";

    /**
     * Returns the prefix shared by every Actions and Broadcasts string; Extras keys use
     * EXTRA_PREFIX instead, so one prefix cannot match both.
     */
    public static String getPackagePrefix()
    {
        return PACKAGE_PREFIX;
    }

    // Defines actions
    public interface Actions {
        /**
         * Loads the playlist named by FILENAME, subject to MAX_AGE_MILLISECS.
         */
        public static final String LOAD = PACKAGE_PREFIX + "action.LOAD";

        /**
         * Builds a new playlist from lastPlaylist plus the four string-array resources given as
         * extras, and saves it afterwards if asked.
         */
        public static final String EXPAND = PACKAGE_PREFIX + "action.EXPAND";

        /**
         * Writes lastPlaylist to the file named by FILENAME.
         */
        public static final String SAVE = PACKAGE_PREFIX + "action.SAVE";

        /**
         * Acted on in onStartCommand when the intent arrives, not when it is dequeued, so it can
         * affect work that is already running.
         */
        public static final String CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    }

    // Defines broadcasts
    public interface Broadcasts {
        /**
         * Carries FILENAME and PLAYLIST_ID after a successful load.
         */
        public static final String PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
        /**
         * Sent when a load ended without a playlist and without a cancel; carries STATUS and
         * FILENAME.
         */
        public static final String PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        /**
         * Carries only PLAYLIST_ID.
         */
        public static final String PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
        /**
         * Carries STATUS, plus FILENAME and PLAYLIST_ID when they are known.
         */
        public static final String ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    }

    // Defines extras
    public interface Extras {
        public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";

        public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

        /**
         * Resource ids of string arrays that EXPAND reads with getStringArray; a missing extra is
         * passed on as 0.
         */
        public static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

        public static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

        public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

        public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

        /**
         * A PlaylistStatus constant name, as produced by name().
         */
        public static final String STATUS = EXTRA_PREFIX + "extra.STATUS";

        public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

        /**
         * Any value of zero or below disables the age check (see loadPlaylist).
         */
        public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    }

    // Defines preferences
    public interface Preferences {
        /**
         * Key under which setStatus stores the enum name and getStatus reads it back.
         */
        public static final String STATUS = "STATUS";
    }

    /**
     * Status of this instance; setStatus also copies it to preferences, and the static queries
     * read only that copy.
     */
    private volatile PlaylistStatus status;

    /**
     * Written on the main thread by CANCEL and read on the worker thread, so it must be volatile.
     * It is never reset, so once it is set every later LOAD or EXPAND on this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the latest LOAD or SAVE; each one replaces it, so CANCEL and onDestroy reach only
     * the most recent loader.
     */
    private volatile Playlist.PlaylistLoader task;

    /**
     * Expander of the latest EXPAND; LOAD never sets it but still treats a cancelled expander as a
     * cancelled load.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives this service instance; EXPAND and SAVE use it as their
     * source.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name goes to the IntentService worker thread; UNKNOWN is held in memory only until the
     * first setStatus writes a status to preferences.
     */
    public Audioplayer_1617029332_b1a85ca64d_PlaylistManager() {
        super("Audioplayer_1617029332_b1a85ca64d_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Only builds the LOAD intent; the caller still has to start the service with it.
     */
    static Intent newLoadIntent(Context context, String playlistToLoad)
    {
        Intent intent = new Intent(Actions.LOAD, null, context,
                Audioplayer_1617029332_b1a85ca64d_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, playlistToLoad);
        // 0 disables the age check. Without this extra the limit is 24 hours.
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Returns null when loading was cancelled, the loader failed, or the playlist was stale,
     * missing or unreadable. After a cancel the status stays as the caller set it; a loader
     * failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field, not a local, so CANCEL and onDestroy can reach the loader while load
        // runs.
        task = new Playlist.PlaylistLoader();
        if (task != null) {
            try {
                // Read before load, so the age is measured from the start of loading, not its end.
                long date = System.currentTimeMillis();
                task.load(this, filename);
                // A cancelled load leaves the status unchanged here; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (!task.isCancelled()) {
                    if (!task.hasFailed()) {
                        // Age of the stored playlist.
                        long age = date - task.timestamp;
                        // Parsed as maxAge <= 0 || (age >= 0 && age <= maxAge). With maxAge
                        // 86400000 and a file stored 90000000 ms before loading, the result is
                        // STALE; a timestamp in the future gives a negative age, which is also
                        // STALE unless the check is disabled.
                        if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                            playlist = task.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Reads the stored copy, so it works from any context even when no service instance exists;
     * UNKNOWN if nothing has been stored yet. valueOf throws IllegalArgumentException for a string
     * that is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (preferences != null && preferences.contains(Preferences.STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(Preferences.STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the status goes from SAVING to SAVED or ERROR_SAVING, with the matching
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist and is kept in task; onDestroy leaves it alone
            // while the status is SAVING.
            task = new Playlist.PlaylistLoader(playlist);
            if (task != null) {
                try {
                    task.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Every status change goes to both the field and the preferences, so getStatus elsewhere sees
     * the same sequence of states.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatusPreference(Preferences.STATUS, playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * commit writes synchronously, so the stored status is current before any broadcast that
     * follows it.
     */
    private void putStatusPreference(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Like the other static checks, this reads the stored status, so a value written earlier stays
     * until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * The STATUS extra comes from the current field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.STATUS, status.name());
        if (filename != null)
            intent.putExtra(Extras.FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Extras.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Unless a save is in progress, a running or pending loader gets the CANCEL mode; an active
     * expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING)
            if (task != null && (task.isRunning() || task.isPending()))
                task.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time, in arrival order; each branch first sets a
     * working status so the static queries report progress while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // 24 * 60 * 60 * 1000 = 86400000 fits in an int, so the product is exact before it
                // is widened to long.
                long maxAgeMillisecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel overrides any result: even a playlist that did load is discarded
                    // without a PLAYLIST_LOADED broadcast.
                    if (cancelled || task != null && task.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // The service is told first; broadcastPlaylist then also makes this
                            // the new lastPlaylist.
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastPlaylist(filename, playlist);
                        }
                        else {
                            // The status extra tells receivers why: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadIntent.putExtra(Extras.STATUS, status.name());
                            loadIntent.putExtra(Extras.FILENAME, filename);

                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                }
            }
            else if (Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the rest of this branch sees one playlist even if
                // lastPlaylist is reassigned meanwhile.
                Playlist source = lastPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = source.id;
                    int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Extras.FILENAME);
                    // An empty FILENAME turns saving off. A missing FILENAME passes this test, so
                    // with the flag set savePlaylist receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING,
                                    false);
                    Playlist playlist = null;
                    Resources res;
                    // A CANCEL that arrived before this point ends the branch before anything is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if ((res = getResources()) != null) {
                        // The new playlist reuses the source id and title and copies its creator,
                        // info, annotation and image; only the tracks come from the resources.
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            expander.creator = source.creator;
                            expander.info = source.info;
                            expander.annotation = source.annotation;
                            expander.image = source.image;

                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                    // A cancel during addTracks or build is detected through the expander and wins
                    // even if a playlist was returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcastExpandedPlaylist also makes the result the new lastPlaylist, so
                        // a later SAVE writes the expanded version.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastExpandedPlaylist(playlist);
                        }
                        if (saveAfterExpanding) {
                            // The status then moves from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING, with a broadcast for that outcome.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (Actions.SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if lastPlaylist is null or the
                // filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(Extras.FILENAME));
            }
            else if (Actions.CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Also makes the loaded playlist the new lastPlaylist, so a following EXPAND or SAVE works on
     * it; a null playlist sends nothing.
     */
    private void broadcastPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loadIntent = new Intent();
            loadIntent.setAction(Broadcasts.PLAYLIST_LOADED);
            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            loadIntent.putExtra(Extras.FILENAME, filename);
            loadIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(loadIntent);
        }
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        Intent loadIntent = new Intent();
        loadIntent.setAction(Broadcasts.PLAYLIST_EXPANDED);
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        loadIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(loadIntent);
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * can flag work that onHandleIntent is still doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            String action = intent.getAction();
            if (Actions.CANCEL.equals(action)) {
                cancelled = true;
                if (task != null)
                    task.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                if (expander != null)
                    expander.cancel();
                // Stopping the service makes onDestroy run, which flags the loader and cancels the
                // expander again, though not the loader during a save.
                this.stopSelf();
            }
        }
        // CANCEL still goes to super like any other intent; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
