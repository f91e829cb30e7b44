/*
 * Runs playlist jobs in the background: each intent asks it to load a playlist from a file, expand
 * the current playlist with tracks from string-array resources, save the current playlist, or
 * cancel. Every job moves a PlaylistStatus through states such as LOADING, FRESH, EXPANDED or
 * SAVED, and each state is kept in memory and written to shared preferences so other components
 * can read it through the static helpers. Results go out as local broadcasts carrying the
 * filename, playlist id or status. A successful load or expand replaces the static current
 * playlist and notifies AudioService, and a later save or expand starts from that playlist.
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

/**
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand runs
 * on the main thread as each intent arrives; the volatile fields below are how a cancel set on the
 * main thread reaches the running job.
 */
public class Audioplayer_1617029366_f6cb065ede_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX =
            "com.syvivio.apps.Audioplayer_1617029366_f6cb065ede.PlaylistManager.";

    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.syvivio.apps.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLIS =
            "com.syvivio.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
            "com.syvivio.apps.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.syvivio.apps.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.syvivio.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.syvivio.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.syvivio.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.syvivio.apps.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.syvivio.apps.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist; it is replaced after each successful load or expand, and both save and
     * expand read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel request in onStartCommand; load and expand check it after doing their
     * work.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the most recent load or save, so onStartCommand and onDestroy can change
     * its cancel mode while it runs.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the expander of the most recent expand request, so it can be cancelled from the main
     * thread while it builds.
     */
    private volatile Playlist.PlaylistExpander builder;

    private LocalBroadcastManager localBroadcastManager;

    public static final String SHARED_PREFS =
            "com.syvivio.apps.Audioplayer_1617029366_f6cb065ede.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so it must be set before they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets components without a service instance query progress; it returns UNKNOWN when nothing
     * was ever stored, and a stored name that matches no PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                SHARED_PREFS, MODE_PRIVATE);

        if(sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            String strStatus = sharedPrefs.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is set before the preference write, so a broadcast built right after this call
     * reports the same status that readStatus will later return.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);

        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value; the success flag it returns is ignored.
                editor.commit();
            }
        }
    }

    public Audioplayer_1617029366_f6cb065ede_PlaylistManager() {
        super("Audioplayer_1617029366_f6cb065ede_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a load started with this intent
     * accepts a playlist of any age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1617029366_f6cb065ede_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is the one writing the file, so it is left alone and the save
        // can finish; otherwise a pending or running loader is marked for cancelling, and the
        // expander is cancelled whatever the status.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
        }

        if(builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Default is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails before any file is touched; the error
                // broadcast carries a filename extra only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Any cancel, from the flag, the loader or the expander, is reported as
                // CANCELLED_LOADING even if loadPlaylist returned a playlist, and that playlist is
                // then dropped.
                if(cancelled || (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist and AudioService are updated before the broadcast
                        // is sent, so a receiver calling getCurrentPlaylist already sees the new
                        // playlist.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if(ACTION_SAVE_PLAYLIST.equals(action)) {
                // The playlist to save comes from the static current playlist, not from the
                // intent; if nothing has been loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Taken once, so the rest of the job works from one base playlist even if the
                // static field changes meanwhile.
                Playlist previousPlaylist = currentPlaylist;
                String basePlaylistId = null;

                if(previousPlaylist != null) {
                    basePlaylistId = previousPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename still passes the empty-string test, so with the save flag
                    // set the expand succeeds and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so a cancel that arrives first stops
                    // the job without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                        return;
                    } else if (previousPlaylist != null) {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            // Stored in the field before building starts, so a cancel on the main
                            // thread can reach the expander while addTracks and build run.
                            builder = new Playlist.PlaylistExpander(
                                    previousPlaylist.id, previousPlaylist.title);

                            if (builder != null) {
                                // Each of the four ids must be given in the intent: the default 0
                                // names no resource, and getStringArray throws
                                // Resources.NotFoundException for an id it cannot find.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = builder;
                                // The new playlist keeps the base playlist's id and title from the
                                // constructor plus the version, url, short description and
                                // timestamp copied here; only the tracks from the four arrays are
                                // added.
                                expander.version = previousPlaylist.version;
                                expander.url = previousPlaylist.url;
                                expander.shortDescription = previousPlaylist.shortDescription;
                                expander.timestamp = previousPlaylist.timestamp;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that lands during building is reported as CANCELLED_EXPANDING even
                    // if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        // The order is: status EXPANDED, AudioService told, current playlist
                        // replaced and broadcast, then the optional save, which moves the status
                        // on to SAVED or ERROR_SAVING and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // No playlist had been loaded, so there is nothing to expand and no playlist
                    // id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A queued cancel intent would reach onHandleIntent only after the running job ends, so
        // the flags are set here on the main thread as soon as it arrives.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }

            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued; onHandleIntent ignores it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist and sets FRESH only when the loader neither failed nor was cancelled and
     * the age check passes; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves LOADING in place when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long timeStamp;
        long now;
        long age;
        loader = new Playlist.PlaylistLoader();

        if(loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request rather than after a slow read.
                now = System.currentTimeMillis();
                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge is one day, 86,400,000 ms, and the file's timestamp is two
                    // days old, so age is 172,800,000 > maxAge and the status becomes STALE; a
                    // timestamp later than now gives a negative age, which is also STALE.
                    age = now - loader.timestamp;

                    // A positive max age rejects playlists that are too old or dated in the future
                    if(maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast, before any file is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save runs through the loader field, which is why onDestroy leaves that loader
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from the field, so callers set the error status before calling; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
