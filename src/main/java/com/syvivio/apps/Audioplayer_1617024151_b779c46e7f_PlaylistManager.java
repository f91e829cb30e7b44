/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports every outcome as a local broadcast. onHandleIntent picks the branch from the
 * intent action. Load reads a file through Playlist.PlaylistLoader and checks its age, expand
 * rebuilds the static currentPlaylist from four string-array resources through
 * Playlist.PlaylistExpander, and save writes a playlist back through a loader. Each step records a
 * PlaylistStatus both in the volatile status field and in private shared preferences, so other
 * components can poll it with readStatus and the is... helpers. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the loader and expander held in the volatile
 * fields while the worker may still be busy.
 */
package com.syvivio.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617024151_b779c46e7f_PlaylistManager extends IntentService {
    /** An intent with this action will ask PlaylistManager to load a
     * playlist specified in the
     * {@link #EXTRA_FILENAME} extra.
     * A playlist file older than the age given by the
     * {@link #EXTRA_MAX_AGE_MILLISECS} extra
     * will not be loaded.
     */
    private static final String ACTION_LOAD = 
        getActionPrefix() + "action.LOAD";
    /** An intent with this action will ask PlaylistManager to expand /
     * populate the current playlist.
     * Expand will use the extras
     * {@link #EXTRA_FILES_RES_ID},
     * {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and
     * {@link #EXTRA_TRACK_TYPES_RES_ID}. */
    private static final String ACTION_EXPAND = 
        getActionPrefix() + "action.EXPAND";
    /** An intent with this action will ask PlaylistManager to
     * save the current playlist.
     * Save uses the extra
     * {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    /** An intent with this action will ask PlaylistManager to
     * cancel a running load, save or expand.
     */
    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";
    /**
     * {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE}
     */
    private static final String EXTRA_FILENAME =
        "com.syvivio.apps.PlaylistManager.extra.FILENAME";
    /**
     * {@link #ACTION_LOAD}: maximum age of the playlist file. An older
     * file is not loaded; a value of 0 or less disables the check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.syvivio.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Identifier of the playlist, sent with the broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID =
        "com.syvivio.apps.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four ..._RES_ID extras name string-array resources that ACTION_EXPAND reads as track
     * files, titles, descriptions and track types; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.syvivio.apps.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.syvivio.apps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.syvivio.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.syvivio.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a boolean that defaults to false. An empty EXTRA_FILENAME turns it off, while a null
     * filename still reaches savePlaylist, which then records ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.syvivio.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** sent when playlist has been saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = 
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** sent when playlist has been loaded
     */
    private static final String BROADCAST_PLAYLIST_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finished without being cancelled but produced no playlist; EXTRA_STATUS
     * then carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** sent when playlist has been expanded
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** 
     * sent when a load, expand or save failed or was cancelled
     */
    private static final String BROADCAST_ERROR = 
        getActionPrefix() + "broadcast.ERROR";
    /**
     * Name of the PlaylistStatus held when the broadcast is built; carried by the error and
     * not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS =
        "com.syvivio.apps.PlaylistManager.extra.STATUS";

    /**
     * Called from the static initializers of every action and broadcast constant above, so all
     * those names begin with this string.
     */
    public static String getActionPrefix() {
        return "com.syvivio.apps.Audioplayer_1617024151_b779c46e7f.PlaylistManager.";
    }
    
    // name of the shared preferences holding the status
    private static final String KEY_PREFIX =
        "com.syvivio.apps.Audioplayer_1617024151_b779c46e7f.PlaylistManager";
    
    /**
     * Key inside the KEY_PREFIX preferences under which the status name is stored.
     */
    private static final String STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance. Successful load and expand broadcasts
     * replace it, expand and save read it, and the static accessors at the end expose it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread; nothing in this
     * class resets it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created last, for a load or for a save, so cancel and onDestroy
     * act on that one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the persisted status; the broadcasts read it for EXTRA_STATUS, and onDestroy reads
     * it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1617024151_b779c46e7f_PlaylistManager() {
        super("Audioplayer_1617024151_b779c46e7f_PlaylistManager");
    }
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
     * onHandleIntent applies only when this extra is absent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1617024151_b779c46e7f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name, though saveStatus only
     * writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    /**
     * The field is set before persisting, so a broadcast that follows on the same thread carries
     * the new status. commit writes synchronously, so pollers see the value before the next step
     * runs.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    /**
     * These helpers read the persisted value rather than the field, so any context can call them
     * without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        boolean isExpanding = playlistStatus == PlaylistStatus.EXPANDING;
        return isExpanding;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        boolean isLoadingOrExpanding =
            playlistStatus == PlaylistStatus.LOADING ||
            playlistStatus == PlaylistStatus.EXPANDING;
        return isLoadingOrExpanding;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        boolean isSavingOrExpanding =
            playlistStatus == PlaylistStatus.SAVING ||
            playlistStatus == PlaylistStatus.EXPANDING;
        return isSavingOrExpanding;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // used to broadcast the results locally
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // cancel the loader unless the status says it is saving
        PlaylistStatus status = this.status;
        // Read once from the volatile field so the check and the decision use the same value.
        if (status != PlaylistStatus.SAVING && 
            loader != null &&
            (loader.isRunning() || loader.isPending())) {
            // A loader is cancelled by setting its cancelMode; this class never calls a cancel
            // method on it.
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        // Local copy, so the null check, the running check and cancel all hit the same expander
        // even if the worker replaces the field meanwhile.
        Playlist.PlaylistExpander expander = this.expander;
        if (expander != null && 
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    // handles the load, expand and save requests
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded first so pollers see LOADING while the file is read.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day only when the extra is missing; newLoadIntent always passes
                // 0, which disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name ends at ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading returns, so a cancel that arrives mid-load replaces
                    // whatever status loadPlaylist set with CANCELLED_LOADING. A cancelled
                    // expander left from an earlier expand in this instance also counts.
                    if (cancelled || 
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist means loadPlaylist has already recorded why, and the
                        // not-loaded broadcast passes that status on.
                        if (playlist != null) {
                            // AudioService hears first; broadcastPlaylistLoaded then also stores
                            // the playlist as currentPlaylist, which later expand and save
                            // requests read.
                            AudioService.onPlaylistLoaded(playlist);
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // expand, optionally save expanded 
                Playlist loadedPlaylist = null;
                // Read once from the static field, so a replacement during the expansion does not
                // change which playlist is expanded.
                loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "a" with the flag true saves; "" never saves; null with
                    // the flag true tries to save and ends at ERROR_SAVING.
                    final boolean isSaving = 
                        !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // A cancel before this point stops here. One that arrives during addTracks is
                    // caught by expander.isCancelled below.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // expand the loaded playlist
                            newPlaylist = null;
                            // Assigned to the field before addTracks runs, so a cancel from
                            // onStartCommand can reach it. Status, mode, source and options are
                            // copied from the loaded playlist and carry over, while the tracks
                            // come from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                expander.status = loadedPlaylist.status;
                                expander.mode = loadedPlaylist.mode;
                                expander.source = loadedPlaylist.source;
                                expander.options = loadedPlaylist.options;
                                newPlaylist = expander.addTracks(
                                    resources.getStringArray(filesResId), 
                                    resources.getStringArray(titlesResId),
                                    resources.getStringArray(descriptionsResId),
                                    resources.getStringArray(trackTypesResId)).
                                build();
                            }
                        }
                    }
                    // A cancelled expander wins over any result. A null result without a cancel,
                    // including the case where getResources returned null, ends at
                    // ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Order: status EXPANDED, AudioService notified, broadcast stores the
                        // playlist as currentPlaylist, then an optional save moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist); 
                        if (isSaving) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) { 
                // Saves the static currentPlaylist; savePlaylist sets SAVING again and reports
                // success or failure itself.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Loads the playlist file unless it is older than maxAge
     * (checked only if maxAge is greater than 0).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;
        // The field is replaced so that cancel and onDestroy reach this loader while the load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // FileNotFoundException is caught before IOException because it is a subclass;
            // reversing the two clauses would not compile.
            try {
                // Time is taken before reading, so the time spent reading the file does not add to
                // its age.
                final long newestPlaylistAge = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader leaves the status at LOADING; onHandleIntent then records
                // CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    // stay cancelled
                } else if (loader.hasFailed()) {
                    // nothing to build
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: now 100000 and timestamp 40000 give an age of 60000. With maxAge
                    // one day (86400000) the playlist is FRESH; with maxAge 50000 it is STALE. A
                    // timestamp later than now gives a negative age, which is also STALE, and
                    // maxAge 0 skips the check.
                    final long modificationDate = loader.timestamp;
                    final long playlistAge =
                        newestPlaylistAge - modificationDate;
                    if (maxAge > 0 && 
                        (playlistAge < 0 ||
                        playlistAge > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch(FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    /**
     * Besides broadcasting, stores the playlist as currentPlaylist. The playlist must not be null
     * because its id is read.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status loadPlaylist left, for example STALE or NOT_FOUND.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        errorIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * Does nothing for a null playlist; otherwise stores it as currentPlaylist before broadcasting
     * its id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent expandedIntent = null;
        if (playlist != null &&
                (expandedIntent = new Intent()) != null) {
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }
    
    /**
     * Writes the playlist through a loader that wraps it, then reports SAVED, or ERROR_SAVING with
     * an error broadcast. A null playlist or a null or empty filename skips writing and goes
     * straight to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so a cancel can reach it; onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returns early, so the error steps below run only after rejected input or an
                    // IOException.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
    /**
     * Callers set the status first, so EXTRA_STATUS names the failure. Filename and id are added
     * only when they are non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request. The cancel intent is still passed on to super
     * and later reaches onHandleIntent, which ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // a cancel stops the running load or save and the expander
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Local copies of the volatile fields, so each null check and use sees the same
                // object.
                Playlist.PlaylistLoader loader = this.loader;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                Playlist.PlaylistExpander expander = this.expander;
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Shares the static playlist with callers; successful loads and expansions replace the same
     * field.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
