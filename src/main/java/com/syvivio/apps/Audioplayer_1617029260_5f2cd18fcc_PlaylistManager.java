/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and keeps the resulting playlist in a static field that other components read through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as getStatus and isLoadingOrExpanding can report
 * progress from outside the service. Results go out as local broadcasts whose actions and extras
 * share fixed prefixes. Cancel requests skip the queue: onStartCommand handles them on the main
 * thread by flagging the volatile loader and expander and stopping the service, and the worker
 * checks those flags after loading and around expanding.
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
 * <p>
 * This service runs in the background and takes care of creating loaders and
 * expanders that do the actual loading and expanding, as well as keeping track
 * of what the current playlist is.
 * </p>
 */
public class Audioplayer_1617029260_5f2cd18fcc_PlaylistManager extends IntentService {
    // Prefix of the actions, broadcasts and status preferences of this service
    private final static String NAME = "com.syvivio.apps.Audioplayer_1617029260_5f2cd18fcc.PlaylistManager";
    // Prefix of the extras of this service
    private final static String EXTRA_PREFIX = "com.syvivio.apps.PlaylistManager";
    /**
     * Static, so it outlives any single service instance; it is replaced after a successful load
     * or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, which is why it
     * is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last loader made by loadPlaylist or savePlaylist, so onStartCommand and onDestroy
     * can reach the one that is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_LOAD
            = NAME + "." + "action.LOAD";
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "." + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "." + "extra.MAX_AGE_MILLISECS";
    private static final String BC_PLAYLIST_LOADED
            = NAME + "." + "broadcast.PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED
            = NAME + "." + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The status lives in its own preferences file named after NAME, under the single key
     * PREF_STATUS.
     */
    private static final String STATUS_PREFERENCES = NAME;
    private static final String PREF_STATUS = "STATUS";

    public Audioplayer_1617029260_5f2cd18fcc_PlaylistManager() {
        super(Audioplayer_1617029260_5f2cd18fcc_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file is loaded however old it
     * is; only an intent without this extra falls back to the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intentToReturn = null;

        intentToReturn = new Intent(ACTION_LOAD,
                                    null, context, Audioplayer_1617029260_5f2cd18fcc_PlaylistManager.class);
        intentToReturn.putExtra(EXTRA_FILENAME, filename);
        intentToReturn.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intentToReturn;
    }

    private static final String ACTION_EXPAND
            = NAME + "." + "action.EXPAND";
    private static final String BC_PLAYLIST_EXPANDED
            = NAME + "." + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE
            = NAME + "." + "action.SAVE";
    private static final String BC_PLAYLIST_SAVED
            = NAME + "." + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_CANCEL
            = NAME + "." + "action.CANCEL";

    private static final String BC_ERROR
            = NAME + "." + "broadcast.ERROR";
    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "." + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "." + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "." + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "." + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "." + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "." + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "." + "extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is widened to long; it
     * is only the default for a load intent that lacks a max age.
     */
    private static final long CACHE_MAX_AGE_MILLISECS
            = 24 * 60 * 60 * 1000;

    /**
     * Returns null when cancelled, aborted, stale, missing or unreadable. Every outcome except
     * cancel also records a status. The time is taken before loading, so load time does
     * not count toward the age. For example, with the 86,400,000 ms limit, a file written 25 hours
     * earlier is STALE. A timestamp in the future gives a negative age, which is also STALE unless
     * maxAgeMillisecs <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus statusToSet = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null){
            try{
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Need to check to make sure loader wasn't cancelled
                // before the rest of the code runs
                if(!loader.isCancelled() && !loader.hasFailed()){
                    long age = now - loader.timestamp;

                    // If maxAgeMillisecs is 0, the file will be loaded regardless of
                    // how old it is, so do not need to perform this check
                    if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)){
                        // FRESH is written here directly, so statusToSet stays null and the step
                        // below does not overwrite it.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else{
                        statusToSet = PlaylistStatus.STALE;
                        playlist = null;
                    }
                }
                else{
                    playlist = null;
                    // A cancelled loader that has not failed leaves statusToSet null, so no status
                    // is recorded here.
                    if(loader.hasFailed())
                        statusToSet = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch(FileNotFoundException fnfe){
                // This handler must come before the IOException one because FileNotFoundException
                // is a subclass; in the reverse order the code would not compile.
                statusToSet = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioe){
                ioe.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_LOADING;
            }
        }

        // On cancel no status is written here, so it stays LOADING until the caller sets one.
        if(statusToSet != null){
            setStatus(statusToSet);
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so any component with a context can ask even when no service
     * instance exists; it gives UNKNOWN until a status has first been written. Values are only
     * written by saveStatus as enum names, which valueOf turns back into constants.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){
        PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFERENCES,
                                                                      Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)){
            statusToReturn = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                                                                    PlaylistStatus.UNKNOWN.name()));
        }


        return statusToReturn;
    }

    /**
     * Every ACTION_ and BC_ string begins with this prefix, so callers can recognise this
     * service's actions and broadcasts by it.
     */
    public static String getActionPrefix(){
        return NAME + ".";
    }

    /**
     * Replaces the shared playlist with no status change or broadcast; the next EXPAND or SAVE
     * works on it.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. On success the
     * early return skips the error path. An IOException falls through to it, and the error
     * broadcast then carries ERROR_SAVING because the status is set first.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if(playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Saving goes through the shared loader field, and onDestroy leaves the loader alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null){
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates memory and preferences together; because saveStatus commits synchronously, a static
     * getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus statusToSet){
        status = statusToSet;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename){
        Intent broadcast = new Intent();
        broadcast.setAction(BC_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only within this app's process.
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus statusToSave){
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES,
                                                       Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(key, statusToSave.name());
                // commit blocks until the write finishes, which is acceptable here because callers
                // run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The extras always include the current status name; the filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction(BC_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted value, so a status such as LOADING stays reported after the
     * service is destroyed mid-load, since onDestroy writes no status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus statusFromPreferences = getStatus(contextWrapper);
        return statusFromPreferences == PlaylistStatus.LOADING
                || statusFromPreferences == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus statusFromPreferences = getStatus(contextWrapper);
        return statusFromPreferences == PlaylistStatus.SAVING
                || statusFromPreferences == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // The loader is not cancelled while the status is SAVING, so a save in progress is left
        // running; loaders stop through cancelMode, expanders through cancel().
        if(status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())){
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }

        if(expander != null
                && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent){

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty or missing
                // filename still passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        CACHE_MAX_AGE_MILLISECS);

                if(filename != null && !"".equals(filename)){
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: if the flag was set after loadPlaylist had
                    // already built a playlist and written FRESH, that playlist is dropped and the
                    // status becomes CANCELLED_LOADING.
                    if(cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(loadedPlaylist != null){
                        Intent broadcast = new Intent();
                        broadcast.setAction(BC_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist get the new one; the status stays
                        // FRESH.
                        currentPlaylist = loadedPlaylist;
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else{
                        Intent broadcast = new Intent();
                        broadcast.setAction(BC_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the shared playlist into a local, so a concurrent setCurrentPlaylist
                // cannot swap it partway through the expand.
                final Playlist playlist = currentPlaylist;

                if(playlist != null){
                    String playlistId = playlist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // Only the empty string is excluded, so a null filename still reads the flag;
                    // savePlaylist then rejects the null and the successful expand ends in
                    // ERROR_SAVING.
                    if(!"".equals(filename)){
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                    false);
                    }

                    Playlist expandedPlaylist = null;
                    // A cancel that arrives before any work returns early and leaves the current
                    // playlist unchanged.
                    if(cancelled){
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if(playlist != null){
                        Resources res = getResources();

                        if(res != null){
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.title);
                            if(expander != null){
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);

                                final String[] trackTypeStrings = res.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the source's description, author,
                                // artwork and play options; its id and title come through the
                                // constructor.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artworkPath = playlist.artworkPath;
                                expander.playOptions = playlist.playOptions;

                                expandedPlaylist = expander.addTracks(files,
                                                                      titles,
                                                                      descriptions,
                                                                      trackTypeStrings).build();
                            }
                        }
                    }


                    // Cancellation is checked before the result, so whatever build returned is
                    // discarded once the expander reports it was cancelled.
                    if(expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null){
                        // EXPANDED is recorded before AudioService and the receivers hear about
                        // the result; with saveAfterExpanding the persisted status then moves on
                        // to SAVING and ends at SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BC_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else{
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action)){
                // SAVING is set here and again inside savePlaylist; a null current playlist ends
                // in ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can set the flags while the worker is still busy,
        // instead of waiting behind the queued intents.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;

            if(loader != null){
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }

            if(expander != null){
                expander.cancel();
            }

            // Stopping leads to onDestroy, which repeats the cancellation for a loader or expander
            // that is still pending or running.
            stopSelf();
        }
        // super still hands the intent to IntentService's queue, including CANCEL, for which
        // onHandleIntent has no work.
        return super.onStartCommand(intent, flags, startId);
    }
}
