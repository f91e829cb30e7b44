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
 * Runs one intent at a time on a worker thread. ACTION_CANCEL is handled on the main thread in
 * onStartCommand, which is why the status, loader, expander and cancelled flag are volatile. The
 * status is also written to shared preferences so that readStatus can report it from any context.
 */
public class Audioplayer_1617023038_34dc18225c_PlaylistManager
    extends IntentService {

    /** Name of the shared preferences in which the status is kept. */
    private static final String PLAYLIST_MANAGER =
        "com.syvivio.apps.Audioplayer_1617023038_34dc18225c.PlaylistManager";

    /** Prefix shared by the action and broadcast names of this service. */
    private static final String PREFIX =
        "com.syvivio.apps.Audioplayer_1617023038_34dc18225c.PlaylistManager.";

    /** Prefix of the action names. */
    private static final String ACTION_PREFIX =
        PREFIX + "action.";

    /** Prefix of the broadcast action names. */
    private static final String BROADCAST_PREFIX =
        PREFIX + "broadcast.";

    /** Prefix of the extra names. */
    private static final String EXTRA_PREFIX =
        "com.syvivio.apps.PlaylistManager.extra.";

    /** Preference key under which the status is stored. */
    private static final String STATUS = "STATUS";

    /** Action name for loading a playlist. */
    static final String ACTION_LOAD =
        ACTION_PREFIX + "LOAD";
    
    /** Action name for expanding a playlist. */
    static final String ACTION_EXPAND =
        ACTION_PREFIX + "EXPAND";
    
    /** Action name for saving a playlist. */
    static final String ACTION_SAVE =
        ACTION_PREFIX + "SAVE";
    
    /** Action name for cancelling the current operation. */
    static final String ACTION_CANCEL =
        ACTION_PREFIX + "CANCEL";

    /** Broadcast sent when a playlist has been loaded. */
    static final String ACTION_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /** Broadcast sent when a playlist could not be loaded. */
    static final String ACTION_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Broadcast sent when a playlist has been expanded. */
    static final String ACTION_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /** Broadcast sent when a playlist has been saved. */
    static final String ACTION_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /** Broadcast sent when an operation failed or was cancelled. */
    static final String ACTION_ERROR =
        BROADCAST_PREFIX + "ERROR";
    
    
    /**
     * Name for the file from which a playlist should be loaded.
     */
    static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    
    /**
     * Name for specifying the maximum age of a file to be loaded.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** Name for the status carried by a broadcast. */
    static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";

    /** Name for the ID of the playlist carried by a broadcast. */
    static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    /** Name for the resource ID of the track file names. */
    static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";

    /** Name for the resource ID of the track titles. */
    static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";

    /** Name for the resource ID of the track descriptions. */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /** Name for the resource ID of the track types. */
    static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /** Name for the flag asking to save the playlist after expanding it. */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * The current playlist, shared between the operations of this service so
     * that it does not have to be sent in an Intent.
     */
    private static Playlist currentPlaylist;
    
    /** Current status for this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Broadcast manager for sending various updates to clients. */
    private LocalBroadcastManager broadcastManager;

    /** Reference to a playlist loader used by this service. */
    private volatile Playlist.PlaylistLoader loader;
    
    /** Reference to a playlist expander used by this service. */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Flag indicating whether this service has been cancelled.
     */
    private volatile boolean cancelled;
    
    
    public Audioplayer_1617023038_34dc18225c_PlaylistManager() {
        // The name is passed to IntentService, which uses it for the worker thread.
        super("Audioplayer_1617023038_34dc18225c_PlaylistManager");
    }
    
    
    /**
     * Returns the prefix used for the action and broadcast names of this
     * service.
     * 
     * @return the (non-<code>null</code>) prefix.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }
    
    /**
     * Build an intent for loading a playlist from file, whatever its age.
     * 
     * @param context current context.
     * @param filename name of the file from which the playlist is loaded.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        
        // Create an action for loading a playlist with a given filename.
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Audioplayer_1617023038_34dc18225c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
        
    }
    
    /**
     * Set the current playlist.
     * 
     * @param playlist the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This is static and unsynchronized, so it outlives a single service instance. Only the
        // worker thread writes it from within this class.
        currentPlaylist = playlist;
    }
    
    /**
     * Get the current playlist.
     * 
     * @return the current playlist, which may be <code>null</code>.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Change the status of this service and store it.
     * 
     * @param status the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is updated first, then the value is persisted, so broadcasts sent afterwards
        // and readStatus both see the new status.
        saveStatus(STATUS, status);
    }
    
    /**
     * Save a status associated with the playlist manager in the shared
     * preferences.
     * 
     * @param key preference key under which the status is stored.
     * @param status status to be stored.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        
        SharedPreferences prefs =
            getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before the worker moves on
                // to its next step or broadcast.
                editor.commit();
            }
        }
        
    }
    
    /**
     * Get the current playlist manager status.
     * 
     * @param contextWrapper context of a process examining the
     *        playlist manager's status.
     * 
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none
     *         was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PLAYLIST_MANAGER,
                                                Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusValue = STATUS;
            if (prefs.contains(statusValue)) {
                // Stored values are enum constant names. If a constant is renamed or removed,
                // valueOf throws for a value saved earlier.
                status =
                    PlaylistStatus.valueOf(
                        prefs.getString(STATUS, status.name()));
            }
        }
        
        return status;
        
    }
    
    /**
     * Get the current playlist expansion status.
     * 
     * @param contextWrapper
     * @return <code>true</code> if the playlist is currently being expanded;
     *         <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reads the persisted status, not the field, so it works from any component of the
        // app.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Get the current playlist load status.
     * 
     * @param contextWrapper
     * @return <code>true</code> if the playlist is currently being loaded or
     *         expanded; <code>false</code> otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand
        // can end in a save.
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Get the current playlist save status.
     * 
     * @param contextWrapper
     * @return <code>true</code> if the playlist is currently being saved or
     *         expanded; <code>false</code> otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }
    
    
    @Override
    public void onCreate() {
        
        // IntentService starts its worker thread in onCreate, so super must run before anything
        // else here.
        super.onCreate();
        
        // Initialise a broadcast manager for use later.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }
    
    @Override
    public void onDestroy() {
        
        // Unless we are saving, direct a busy loader to cancel so that the
        // service can end promptly.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null)
                && (loader.isPending() || loader.isRunning())) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
        }

        // Ask a busy expander to cancel
        if ((expander != null)
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // super.onDestroy stops the worker looper, so intents still queued are never handled.
        // Cancellation is requested before that.
        super.onDestroy();
    }
    
    /**
     * Load the playlist from its file, checking the age of that file.
     * 
     * @param filename full path to the file containing information for the
     *        playlist to be loaded, which cannot be <code>null</code>.
     *        
     * @param maxAgeMillisecs maximum acceptable age in milliseconds of the
     *        playlist file; no limit if it is not positive.
     *          
     * @return a valid playlist if the loading is successful; <code>null</code>
     *         otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        
        // Initialise a playlist loader for loading a playlist.
        Playlist playlist = null;
        // The loader is kept in a field so that onStartCommand and onDestroy can cancel it while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                
                // Load the playlist and record the resulting status.
                long currentTimeMillis = System.currentTimeMillis();
                // The clock was read before loading, so time spent loading does not add to the
                // file's age.
                loader.load(this, filename);
                // Here the playlist stays null. A failed load sets ERROR_LOADING; after a cancel
                // the status is left as the caller set it.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Note: either (i) the loading failed or (ii) it was
                    // cancelled.
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {

                    // Check the age of the playlist
                    long ageMillisecs =
                        currentTimeMillis - loader.timestamp;
                    // Negative ages (a timestamp in the future) are treated as stale. For example,
                    // with a maximum of 86400000 a file 90000000 ms old is STALE, and with a
                    // maximum of 0 no age is checked.
                    if ((maxAgeMillisecs > 0)
                        && ((ageMillisecs < 0)
                            || (ageMillisecs > maxAgeMillisecs))) {
                        // A stale file is not built into a playlist, so null is returned.
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // Build the playlist from the loader
                        playlist = loader.createPlaylist(this);

                        // Record that the playlist was loaded OK
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so it must be caught first to get
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        
        return playlist;
        
    }
    
    /**
     * Save an existing playlist to file with a specified filename.
     * 
     * @param playlist current playlist to be saved, which cannot be
     *        <code>null</code>.
     * @param filename file to which the playlist will be saved, which
     *        cannot be <code>null</code>.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Make sure we have a valid playlist and filename and abort if we do
        // not
        if ((playlist == null)
            || (filename == null)
            || "".equals(filename)) {
            // The error broadcast carries ERROR_SAVING. A null filename is simply left out of it.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        
        // Record the status before re-initialising the loader.
        setStatus(PlaylistStatus.SAVING);
        
        // Re-initialise the loader for saving a playlist
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        
        try {

            // Save the playlist and say that we did this.
            loader.save(this, filename);
            // SAVED is recorded before the broadcast, so a receiver calling readStatus sees it.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }

    }
    
    /**
     * Send a broadcast that the playlist was saved successfully.
     */
    private void sendSavedBroadcast(String filename) {
        
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_SAVED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only inside this process, on the main thread, after this
        // call returns.
        broadcastManager.sendBroadcast(loadedIntent);
        
    }
    
    /**
     * Send a general error broadcast with the current status and some
     * additional information as to what caused the error.
     * 
     * @param filename name of the file associated with the playlist, or
     *           <code>null</code>.
     * @param playlistId ID of the playlist for which the error occurred, or
     *           <code>null</code>.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must call setStatus before this to pass on
        // the cause.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
            
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        
        // If we have an intent that maps to an action, then take this action;
        // otherwise, ignore the intent and do nothing
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {

                // Indicate that we are in the process of loading the playlist
                setStatus(PlaylistStatus.LOADING);
                
                // Get the filename and maximum age (one day by default)
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day, used only when the extra is absent.
                long maxAgeMillisecs =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                
                
                // Abort the attempted load if we do not have a filename.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                
                // Now load the playlist with this filename.  Abort if this
                // service, the loader or the expander was cancelled.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins even when a playlist was loaded, and the playlist is then not
                // made current or passed to AudioService.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                } else if (playlist == null) {
                    // The status here may be NOT_FOUND, STALE or ERROR_LOADING.
                    Intent logIntent = new Intent();
                    logIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    logIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    logIntent.putExtra(EXTRA_STATUS, status.name());
                    logIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(logIntent);
                    return;
                }
                
                // At this point, we have a valid playlist that we can distribute
                if (playlist != null) {
                    
                    // Make the playlist current and broadcast that it has
                    // been loaded
                    Intent logIntent = new Intent();
                    logIntent.setAction(ACTION_PLAYLIST_LOADED);
                    logIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is made current before the broadcast is sent, so receivers
                    // calling getCurrentPlaylist get the new one.
                    setCurrentPlaylist(playlist);
                    // Hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                    logIntent.putExtra(EXTRA_FILENAME, filename);
                    logIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(logIntent);
                
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                
                // Say we are expanding the playlist
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                Playlist currentPlaylist =
                    getCurrentPlaylist();

                // Without a current playlist there is nothing to expand
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // The original ID is captured here so that error broadcasts after expansion name
                // the playlist that was being expanded.
                final String playlistId = currentPlaylist.id;
                
                // Read data from the intent
                int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each of these four IDs must name a string-array resource. A missing extra gives
                // 0, for which getStringArray throws Resources.NotFoundException.
                int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                Boolean saveAfterExpanding =
                    (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                     ? true
                     : false);
                
                // Expand the current playlist unless we have been cancelled
                if (cancelled) {
                    // The cancelled flag is set only by ACTION_CANCEL in onStartCommand and is
                    // never reset within this instance.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylist.id);
                    return;
                } else if ((currentPlaylist != null)) {

                    Resources res = getResources();
                    if (res != null) {
                        
                        // Initialise an expander from the current playlist
                        expander =
                            new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            
                            // Read the track data arrays from the resources
                            String[] files =
                                res.getStringArray(filesResId);
                            String[] titles =
                                res.getStringArray(titlesResId);
                            String[] descriptions =
                                res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                res.getStringArray(trackTypesResId);

                            // Now expand the playlist
                            Playlist.PlaylistExpander currentExpander = expander;
                            // The original's author, dates and version are copied so that the
                            // expanded playlist keeps them.
                            currentExpander.author = currentPlaylist.author;
                            currentExpander.created = currentPlaylist.created;
                            currentExpander.modified = currentPlaylist.modified;
                            currentExpander.version = currentPlaylist.version;
                            playlist = currentExpander.addTracks(
                                files, titles, descriptions, trackTypes).build();
                        }
                        
                    }
                    
                }
                
                
                // Abort if the expander was cancelled
                if (expander != null && expander.isCancelled()) {
                    // A cancel that arrives during addTracks discards the built playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                // Send a notification that the playlist has indeed been
                // expanded
                if (playlist != null) {
                    
                    // Remember the current status
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Let the audio service know about the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    // Make the expanded playlist current and notify any
                    // receivers that the playlist has been expanded.
                    if (playlist != null) {
                        
                        Intent logIntent = new Intent();
                        logIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        logIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before receivers are
                        // told.
                        setCurrentPlaylist(playlist);
                        logIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(logIntent);
                    
                    }
                    
                    // Save the current playlist if we should save after
                    // expanding.
                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                    
                } else {
                    // Reached when expansion produced nothing, for example when getResources
                    // returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                
                // Indicate that we are about to save the playlist.
                setStatus(PlaylistStatus.SAVING);

                // This saves the static current playlist. If none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
                return;
  
            } else if (ACTION_CANCEL.equals(action)) {
                // Note: this action is handled in onStartCommand, so there is
                // nothing to do here
            }
        }

    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Cancelling is handled here, before the intent is queued.
        if ((intent != null)
            && (ACTION_CANCEL.equals(intent.getAction()))) {
            
            // Indicate that we have cancelled the current operation, tell
            // the loader and expander to stop, then stop the service
            cancelled = true;
            // This runs on the main thread while onHandleIntent may be busy on the worker, so it
            // only sets flags that the loader and expander observe.
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            
            // Stopping the service leads to onDestroy, which drops intents not yet started.
            stopSelf();
        }

        // The cancel intent is still queued. If it reaches onHandleIntent, it is ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
