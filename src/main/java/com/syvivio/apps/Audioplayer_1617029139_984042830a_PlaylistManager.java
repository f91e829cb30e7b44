/*
 * Runs playlist work in the background: each LOAD, EXPAND or SAVE intent is handled one at a time
 * on the IntentService worker thread, while CANCEL is caught earlier in onStartCommand on the main
 * thread so it can reach work already running. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static is... helpers. The playlist being worked on lives in a static field that the load and
 * expand broadcasts update and that expand and save read. Results go out as local broadcasts, with
 * the status name attached to not-loaded and error broadcasts.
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

// Audio Player application
// Background service to load, expand and save playlists
public class Audioplayer_1617029139_984042830a_PlaylistManager extends IntentService
{
	@Override public void onCreate()
	{
		super.onCreate();
		// The broadcast helpers use this manager, so it must be set before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static final String ACTION_LOAD = "com.syvivio.apps.Audioplayer_1617029139_984042830a.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	static final String ACTION_EXPAND = "com.syvivio.apps.Audioplayer_1617029139_984042830a.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	static final String ACTION_SAVE = "com.syvivio.apps.Audioplayer_1617029139_984042830a.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	/**
	 * Never acted on in onHandleIntent; onStartCommand reacts to it before the intent is queued.
	 */
	static final String ACTION_CANCEL = "com.syvivio.apps.Audioplayer_1617029139_984042830a.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	
	/**
	 * Serves as the preferences file name and as the prefix of every BROADCAST_ action, as
	 * getActionPrefix returns it.
	 */
	private static final String PREFS_NAME = "com.syvivio.apps.Audioplayer_1617029139_984042830a.PlaylistManager"; //$NON-NLS-1$

	static final String EXTRA_PLAYLIST_ID = "com.syvivio.apps.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	static final String EXTRA_STATUS = "com.syvivio.apps.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	/**
	 * A value of zero or less turns off the staleness check; when the extra is missing, the
	 * one-day default applies.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.syvivio.apps.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	
	/**
	 * Resource ids of string arrays for the expand action; each reads as 0 when its extra is
	 * missing.
	 */
	static final String EXTRA_FILES_RES_ID = "com.syvivio.apps.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_TITLES_RES_ID = "com.syvivio.apps.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syvivio.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.syvivio.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

	static final String EXTRA_FILENAME = "com.syvivio.apps.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syvivio.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	
	/**
	 * Static, so it outlives a single service instance; the load and expand broadcast helpers and
	 * setCurrentPlaylist write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	// Playlist status (saved in shared preferences to be able to tell if it's busy)
	static final String KEY_STATUS = "STATUS"; //$NON-NLS-1$
	
	// Broadcasts sent when done processing
	static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	/**
	 * Carries EXTRA_STATUS and EXTRA_FILENAME so receivers can tell STALE, NOT_FOUND and
	 * ERROR_LOADING apart.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	// Default maximum age of a loaded playlist file (one day)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Once set it stays set for the rest of this instance, so later LOAD and EXPAND intents
	 * handled by it report cancellation.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Mirrors the last setStatus call; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;
	

	public Audioplayer_1617029139_984042830a_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1617029139_984042830a_PlaylistManager"); //$NON-NLS-1$
	}
	
	public static java.lang.String getActionPrefix() { return PREFS_NAME + "."; } //$NON-NLS-1$

	
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent aimed at this service; the max age of 0 turns off the staleness check,
		// so any readable file is loaded.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617029139_984042830a_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/*package-*/ static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Reads the persisted status, so it works from any context without a running service; with
		// no stored key the result is UNKNOWN. Stored strings come from name() in saveStatus, so
		// valueOf finds a matching constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/*package-*/ static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/*package-*/ static boolean isSavingOrExpanding(ContextWrapper context)
	{
		// Like the other predicates, this only sees the last status written, not whether work is
		// really running.
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	/*package-*/ static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	/*package-*/ static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Lets callers seed the playlist that EXPAND and SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) { Audioplayer_1617029139_984042830a_PlaylistManager.currentPlaylist = currentPlaylist; }

	// Load playlist from local file
	// Return playlist that was loaded, null otherwise
	private Playlist loadPlaylist(String filename, long maximumAgeMillis)
	{
		// Returns null when the read is cancelled or fails, the file is stale or missing, or
		// reading throws. A cancelled read leaves the status unchanged; a failed one sets
		// ERROR_LOADING.
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can cancel the read while it blocks on
		// the worker thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Check file age (only if maximum age was specified)
				long nowMillis = System.currentTimeMillis();
				// nowMillis is taken before this blocking read, so the time spent reading does not
				// count toward the file's age.
				playlistLoader.load(this, filename);
				
				if ((playlistLoader.isCancelled())
						|| (playlistLoader.hasFailed()))
				{
					// Playlist not loaded
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Example: a timestamp 1,000 ms before now with the one-day maximum gives
					// ageMillis 1000, so the file is FRESH; a timestamp in the future gives a
					// negative age and is STALE unless the maximum is zero or less.
					long ageMillis = (nowMillis - playlistLoader.timestamp);
					if ((maximumAgeMillis <= 0)
							|| ((ageMillis >= 0)
									&& (ageMillis <= maximumAgeMillis)))
					{
						// A playlist is only built for a fresh file; STALE returns null with the
						// file read but unused.
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// Report that playlist is stale and not ready to be loaded
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// File not found: ignore exception and report status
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
	
	// Save playlist to file
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null)
				&& (filename != null)
				&& (!"".equals(filename))) //$NON-NLS-1$
		{
			// Set again even when ACTION_SAVE already set it, so a save reached from EXPAND also
			// shows SAVING.
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loader left from an earlier load; onDestroy leaves it alone while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				// Returning here skips the error tail, which is reached only for a null playlist,
				// a null or empty filename, or an IOException.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here; broadcastError then leaves it out.
		broadcastError(filename, null);
	}
	
	/**
	 * Runs on the worker thread; intents queue up and are handled one after another, so a long
	 * load delays any later intent.
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Load playlist from local file (if it isn't too old)
			setStatus(PlaylistStatus.LOADING);
			
			// Load the playlist synchronously
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maximumAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
            Playlist playlist = null;
            // A missing filename reaches here as null, an empty one as ""; both fail at once
            // without touching the loader.
            if ((filename == null) || ("".equals(filename))) //$NON-NLS-1$
            {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            }
            else
            {
                playlist = loadPlaylist(filename, maximumAgeMillis);
                		
                // Any of the three cancel signals overrides the outcome of loadPlaylist, even a
                // loaded playlist, and ends in CANCELLED_LOADING. playlistExpander may be one left
                // from an earlier expand on this instance.
                if ((!cancelRequested)
                		&& ((playlistLoader == null) || (!playlistLoader.isCancelled()))
                		&& ((playlistExpander == null) || (!playlistExpander.isCancelled())))
                {
                    // A null playlist means STALE, NOT_FOUND or ERROR_LOADING; the status field
                    // set inside loadPlaylist says which.
                    if (playlist != null)
                    {
                        // Pass the updated playlist on to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                        // Broadcast a message let the UI know the playlist has been loaded
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    else
                    {
                        // Broadcast a message let the UI know the playlist was not loaded
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
                else
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                }
            }
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Expand playlist synchronously
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expand the current playlist in memory
			final Playlist sourcePlaylist = currentPlaylist;
			// With no current playlist, expand fails at once and the error broadcast carries no
			// playlist id.
			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist playlist = null;
			
			final String playlistId = sourcePlaylist.id;
			
			// All four ids are needed: getStringArray throws Resources.NotFoundException for an id
			// that does not exist, such as the default 0.
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			// If filename is entered, playlist will be saved after it is expanded
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the flag extra is true and the filename is not ""; a null
			// filename is left for savePlaylist to reject.
			boolean savePlaylist = (("".equals(playlistFilename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			// A cancel that arrived earlier stops the expand before any resources are read.
			if (cancelRequested)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// Stored in the field before building so a cancel from the main thread can
					// reach it; only id and title go to the constructor, the rest of the metadata
					// is copied below.
					playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (playlistExpander != null)
					{
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						
						Playlist.PlaylistExpander expander = playlistExpander;
						expander.author = sourcePlaylist.author;
						expander.category = sourcePlaylist.category;
						expander.description = sourcePlaylist.description;
						expander.language = sourcePlaylist.language;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation wins over a built playlist, so a playlist finished just as cancel
			// arrived is dropped.
			if ((playlistExpander != null) && (playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null)
			{
				// Playlist is expanded
				setStatus(PlaylistStatus.EXPANDED);
				
				// Let the audio service know the playlist was expanded
				AudioService.onPlaylistExpanded(playlist);
				
				// This helper also makes the expanded playlist the current one, so a later SAVE
				// intent writes the expanded version.
				broadcastPlaylistExpanded(playlist);
				
				// If playlist auto-save was requested, save it
				if (savePlaylist)
				{
					// Runs on the same thread after the expanded broadcast, so receivers get
					// EXPANDED before SAVED or an error.
					savePlaylist(playlist, playlistFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Save playlist to local file
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever is current; with no current playlist, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Nothing to do - the cancel flag is set in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which is why cancel can
	 * reach a load or expand still in progress on the worker thread.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Set cancel flag synchronously
				cancelRequested = true;
				if (playlistLoader != null)
				{
					// The loader is stopped through its cancelMode field, the expander through
					// cancel().
					playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override public void onDestroy()
	{
		// A running or pending loader is cancelled unless a save is in progress, so a save that
		// has started is left to finish writing; the expander is cancelled in either case.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& ((playlistLoader.isRunning())
						|| (playlistLoader.isPending())))
		{
			playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		}
		if ((playlistExpander != null)
				&& ((playlistExpander.isRunning())
						|| (playlistExpander.isPending())))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	/**
	 * Besides broadcasting, this makes the loaded playlist the current one; playlist must not be
	 * null.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
        Intent loadPlaylistIntent = new Intent();
        loadPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Remember the loaded playlist as the current one
        currentPlaylist = playlist;
        
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        loadPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        localBroadcastManager.sendBroadcast(loadPlaylistIntent);
	}
	
	/**
	 * Also makes the expanded playlist the current one; playlist must not be null.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
        Intent playlistExpandedIntent = new Intent();
        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Remember the expanded playlist as the current one
        currentPlaylist = playlist;
        
        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        localBroadcastManager.sendBroadcast(playlistExpandedIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
        Intent savePlaylistIntent = new Intent();
        savePlaylistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savePlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savePlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savePlaylistIntent);
	}
	
	/**
	 * The status name is always included; load errors pass only a filename and expand errors only
	 * a playlist id, and null values are left out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent playlistErrorIntent = new Intent();
	    playlistErrorIntent.setAction(BROADCAST_ERROR);
	    playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    localBroadcastManager.sendBroadcast(playlistErrorIntent);
	}

	/**
	 * Updates the field first, then persists the status so static callers see it too.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes at once on this thread, so getStatus sees the new value as soon
				// as this method returns.
				editor.commit();
			}
		}
	}
}
