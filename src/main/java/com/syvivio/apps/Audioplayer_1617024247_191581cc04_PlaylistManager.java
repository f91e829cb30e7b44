/*
 * Handles LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL
 * is acted on at once in onStartCommand, on the main thread, through the volatile cancelled flag
 * and the loader and expander fields. Each request reads its extras, records each status change
 * through setStatus, does its work with a Playlist loader or expander kept in a field, and ends
 * with a local broadcast. The static current playlist links the requests: a successful LOAD or
 * EXPAND replaces it, and EXPAND and SAVE work on it. The static status queries read the stored
 * status, so they work whether or not the service is running.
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
 * Background service that loads, expands and saves playlists and reports the
 * outcome through local broadcasts. The current status is also kept in the
 * shared preferences so that other components can query it.
 */
public class Audioplayer_1617024247_191581cc04_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;
	private static final String SHARED_PREFERENCES_FILE_NAME = "com.syvivio.apps.Audioplayer_1617024247_191581cc04.PlaylistManager";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and not cleared in the shown code, so later LOAD and
	 * EXPAND requests handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field, not a local, so onStartCommand and onDestroy can switch the running load or
	 * save to cancel mode.
	 */
	private volatile com.syvivio.apps.Playlist.PlaylistLoader loader;
	private volatile com.syvivio.apps.Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	public static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";

    // Actions
	public static final String ACTION_EXPAND = "com.syvivio.apps.Audioplayer_1617024247_191581cc04.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.syvivio.apps.Audioplayer_1617024247_191581cc04.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.syvivio.apps.Audioplayer_1617024247_191581cc04.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.syvivio.apps.Audioplayer_1617024247_191581cc04.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_LOADED = "com.syvivio.apps.Audioplayer_1617024247_191581cc04.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.syvivio.apps.Audioplayer_1617024247_191581cc04.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.syvivio.apps.Audioplayer_1617024247_191581cc04.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.syvivio.apps.Audioplayer_1617024247_191581cc04.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.syvivio.apps.Audioplayer_1617024247_191581cc04.PlaylistManager.broadcast.ERROR";
    // Extra parameters
	public static final String EXTRA_FILES_RES_ID = "com.syvivio.apps.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.syvivio.apps.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syvivio.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.syvivio.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.syvivio.apps.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.syvivio.apps.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syvivio.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.syvivio.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.syvivio.apps.PlaylistManager.extra.STATUS";

	public Audioplayer_1617024247_191581cc04_PlaylistManager() {
		super("Audioplayer_1617024247_191581cc04_PlaylistManager");
    }
	
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports done
	 * or an error. After done the status is left as the caller set it; an error sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Each call replaces the field, so a later cancel targets this load rather than an earlier
		// save.
		this.loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if (this.loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if ( (!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
					// A positive maximum age rejects files that are too old or dated in the future
					long age = currentTime - this.loader.timestamp;
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return p;
					} else {
						p = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * A maximum age of 0 turns off the staleness check, so any file that loads is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617024247_191581cc04_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name must match a
	 * PlaylistStatus constant, since Enum.valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SHARED_PREFERENCES_STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status; 
	}
	
	/**
	 * Matches the start of every ACTION_ constant, both requests and broadcasts, but not the
	 * EXTRA_ keys, which use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.syvivio.apps.Audioplayer_1617024247_191581cc04.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Validation sets ERROR_SAVING before anything is written; otherwise the status moves from
	 * SAVING to SAVED or ERROR_SAVING, and each outcome is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ( (playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Becomes the cancellable loader, but because the status is SAVING, onDestroy leaves it
		// running.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Keeps the in-memory and stored copies in step, so getStatus in other components sees each
	 * change.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SHARED_PREFERENCES_STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the next step of the request
	 * runs.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the current status, so receivers can tell which step failed; for
	 * example, a LOAD with an empty file name arrives as ERROR_LOADING.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Based on the stored status, so the result is the last value written by any instance, even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager; IntentService calls onCreate before it delivers any
		// intent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && 
				(this.loader.isRunning() || this.loader.isPending())) {
			this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		}
		if ( (this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, after onStartCommand has already
	 * seen the same intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Stored before validation so isLoadingOrExpanding reports true at once.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the maximum age is one day; createLoadIntent always passes 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
			// Checked after loading, so a CANCEL that arrived during load wins over any playlist
			// that was built.
			if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || 
					((this.expander != null) && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before AudioService and receivers are notified, so
					// getCurrentPlaylist already returns the new playlist to them.
					currentPlaylist = loadedPlaylist;
					AudioService.onPlaylistLoaded(loadedPlaylist);
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					this.broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			} else {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING.
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
				this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Needs a playlist from an earlier LOAD or from setCurrentPlaylist.
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Each value is the resource id of a string array read through getStringArray below.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes the empty-string test, so with the flag set the expand
			// finishes and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(fileName) && 
					(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
			
			Playlist expandedPlaylist = null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander starts from the current playlist's id, title, folder,
					// description and track type, and build returns a new playlist with the
					// resource tracks added.
					this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.expander.folder = currentPlaylist.folder;
						this.expander.title = currentPlaylist.title;
						this.expander.description = currentPlaylist.description;
						this.expander.trackType = currentPlaylist.trackType;
						expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Catches a cancel that onStartCommand delivered while tracks were being added or
			// built.
			if ((this.expander != null) && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				// EXPANDED is stored before the broadcast; with saving enabled, the status then
				// moves on to SAVING and SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(playlistExpandedIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);
				} 
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// no file name.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expand
	 * already running on the worker; stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
