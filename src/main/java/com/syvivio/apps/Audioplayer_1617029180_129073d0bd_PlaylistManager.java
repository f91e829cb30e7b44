/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through in-process local broadcasts. Each step records a status in the
 * status field and in shared preferences, so other components can query progress through the
 * static status helpers. Load and expand results become the static current playlist, and later
 * expand and save requests work from that playlist. Cancel requests are caught in onStartCommand
 * on the main thread, so they can set flags and cancel the active loader or expander while the
 * worker is still busy.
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

public class Audioplayer_1617029180_129073d0bd_PlaylistManager extends IntentService
{
    /**
     * Written by the worker thread through setStatus and read on the main thread in onDestroy,
     * hence volatile; broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance; load and expand replace it, expand and save
     * read it, and other components can swap it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread to cancel
     * work that the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand and not cleared anywhere in this class.
     */
    private volatile boolean cancelled;

    public Audioplayer_1617029180_129073d0bd_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1617029180_129073d0bd_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix()
    {
        return "com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager.";
    }

// region [Intent creators]
    static Intent createLoadIntent(Context context, String filename)
    {
        // The intent targets this service class directly, so no intent filter is needed to reach
        // it.
        Intent intent = new Intent("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager.action.LOAD", null, context, Audioplayer_1617029180_129073d0bd_PlaylistManager.class);
        intent.putExtra("com.syvivio.apps.PlaylistManager.extra.FILENAME", filename);

        // A value of 0 makes loadPlaylist accept a saved playlist of any age, overriding the
        // one-day default read in onHandleIntent.
        intent.putExtra("com.syvivio.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

// endregion

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here so it exists before any onHandleIntent call sends a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called on the worker thread once per queued intent and dispatched by action; each branch
     * sets a status before doing its work.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;  // Nothing to do here.
        }

        String action = intent.getAction();

        if ("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager.action.LOAD".equals(action))
        {
            // Persisted first, so isLoadingOrExpanding returns true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.syvivio.apps.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            long maxAgeMillis = intent.getLongExtra("com.syvivio.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty filename goes to ERROR_LOADING; with null, broadcastError leaves out
            // the FILENAME extra.
            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading returns, so a cancel that arrives late still discards a
                // playlist that loadPlaylist already marked FRESH.
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        // Send broadcast that the playlist has been loaded successfully
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before AudioService is notified and
                        // before the broadcast, so receivers that call getCurrentPlaylist see the
                        // new one.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastIntent.putExtra("com.syvivio.apps.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.syvivio.apps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    return;
                }
                else
                {
                    // Send broadcast that the playlist has not been loaded successfully
                    Intent broadcastIntent = new Intent();
                    // Sent instead of the ERROR broadcast when the load ran but produced no
                    // playlist.
                    broadcastIntent.setAction("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra("com.syvivio.apps.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.syvivio.apps.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if ("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager.action.EXPAND".equals(action))
        {
            // EXPANDING is recorded even when there turns out to be no current playlist.
            setStatus(PlaylistStatus.EXPANDING);
            // Local copy, so a setCurrentPlaylist call from elsewhere cannot change the playlist
            // partway through the expand.
            Playlist playlistToExpand = currentPlaylist;

            if (playlistToExpand != null)
            {
                String playlistId = playlistToExpand.id;

                Playlist expandedPlaylist = null;

                // Each id defaults to 0 when its extra is missing, and 0 names no resource, so
                // callers must supply all four string-array ids.
                int filesResId = intent.getIntExtra("com.syvivio.apps.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.syvivio.apps.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.syvivio.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.syvivio.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.syvivio.apps.PlaylistManager.extra.FILENAME");
                // Example: a null filename with SAVE_AFTER_EXPANDING true still gives true, and
                // savePlaylist then reports ERROR_SAVING; only an empty string turns saving off
                // here.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.syvivio.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel that arrived before the expander exists ends the request here, keyed by
                // the playlist id.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field before building, so a cancel from onStartCommand or
                        // onDestroy can reach it while tracks are added.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Playlist metadata comes from the current playlist; only the tracks
                            // come from the resource arrays.
                            expander.description = playlistToExpand.description;
                            expander.artwork = playlistToExpand.artwork;
                            expander.author = playlistToExpand.author;
                            expander.category = playlistToExpand.category;

                            expandedPlaylist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }

                // Checked before the result, so a playlist that was built by an expander cancelled
                // meanwhile is discarded.
                if (this.expander != null && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Unlike loading, AudioService is notified here before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        // Send broadcast that the playlist has been expanded successfully
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.syvivio.apps.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save the expanded playlist if the caller asked for it
                    if (saveAfterExpanding)
                    {
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and ends as SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    // Reached when getResources returned null, so no expanded playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves the shared current playlist; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.syvivio.apps.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker's queue, which lets a cancel act
     * at once; the cancel intent is still passed on and later does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (this.loader != null)
                {
                    // The loader is signalled through its cancelMode field rather than a method,
                    // so how fast it stops depends on the loader.
                    this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: with now 1,000,000, a loader timestamp of 900,000 and a maximum of 86,400,000, the
     * age is 100,000, so the result is FRESH; a timestamp later than now gives a negative age and
     * STALE unless the maximum is 0 or below.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in the field so cancel and onDestroy can reach the loader during the blocking load
        // call.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                long nowMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancel without a failure leaves the status at LOADING; onHandleIntent then
                // turns it into CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed())
                {
                    // Load already cancelled or loading already finished with error.
                    playlist = null;
                    if (this.loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    long finishedLoadingMillis = this.loader.timestamp;
                    long ageMillis = nowMillis - finishedLoadingMillis;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
                    {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The do-while(false) block lets each precondition break straight to the single failure report
     * at the end.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        do
        {
            if (playlist == null || filename == null || "".equals(filename))
            {
                break;
            }

            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy, seeing SAVING, leaves this saving loader
            // running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
            {
                return;
            }

            try
            {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The saved flag is set only after the broadcast, so any exception from the save
                // skips it and ends in ERROR_SAVING.
                broadcastPlaylistSaved(filename);
                saved = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        while (false);

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance; the preference copy serves readStatus callers in other
     * components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syvivio.apps.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syvivio.apps.Audioplayer_1617029180_129073d0bd.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syvivio.apps.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.syvivio.apps.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.syvivio.apps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audioplayer_1617029180_129073d0bd_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The helpers below read the persisted status, so they work without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService stops itself once its queue is empty, and a cancel calls stopSelf, so this is
     * where unfinished work is cancelled.
     */
    @Override
    public void onDestroy()
    {
        // A loader that is saving is left to finish.
        if (status != PlaylistStatus.SAVING)
        {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
            {
                this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
        }

        // The expander is cancelled whatever the status, including during a save that follows an
        // expand.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }
}
