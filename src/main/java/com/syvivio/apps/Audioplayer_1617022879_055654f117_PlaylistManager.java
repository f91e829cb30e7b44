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
 * A background service for loading, expanding and saving {@link Playlist}s.
 * 
 */
public class Audioplayer_1617022879_055654f117_PlaylistManager extends IntentService {
	// The current playlist...
	private static Playlist currentPlaylist;
	
	// A loader for the current playlist...
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// An expander for the current playlist...
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// The current status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// A broadcast manager used to broadcast intents local to this process
	private LocalBroadcastManager broadcastManager;
	
	// Whether or not the load/expand operation was cancelled...
	private volatile boolean cancelled;
	
	// The shared preferences file name to use
	static final String PREFS_NAME = 
		"com.syvivio.apps.Audioplayer_1617022879_055654f117.PlaylistManager";
	
	// Action prefix
	private static final String ACTION_PREFIX  = PREFS_NAME + ".";
	
	// Prefix for the intent extras
	private static final String EXTRA_PREFIX = "com.syvivio.apps.PlaylistManager.";
	
	// Actions for the playlist manager...
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras for the intents...
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Status key
	private static final String STATUS = "STATUS";	

	// Broadcast actions for the playlist manager
	public static final String ACTION_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String ACTION_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Constructor
	 * 
	 */
	public Audioplayer_1617022879_055654f117_PlaylistManager() {
		// The simple class name names the worker thread; IntentService handles intents on it one
		// at a time, in arrival order.
		super(Audioplayer_1617022879_055654f117_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Creates the intent to load a playlist...
	 * 
	 * @param context
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent playlistLoadIntent = new Intent(Audioplayer_1617022879_055654f117_PlaylistManager.ACTION_LOAD, null,
				context, Audioplayer_1617022879_055654f117_PlaylistManager.class);

		playlistLoadIntent.putExtra(Audioplayer_1617022879_055654f117_PlaylistManager.EXTRA_FILE_NAME, filename);
		// A max age of 0 makes loadPlaylist accept the file at any age. Without this extra,
		// onHandleIntent falls back to one day (86400000 ms).
		playlistLoadIntent.putExtra(Audioplayer_1617022879_055654f117_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return playlistLoadIntent;
	}
	
	/**
	 * Reads the status that was previously persisted during a 'save', 'load' or
	 * 'expand' operation. This allows the playlist manager status to persist 
	 * across device configuration changes...
	 * 
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been persisted yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get the status stored in the shared preferences file..
		SharedPreferences prefs = context.getSharedPreferences(
				Audioplayer_1617022879_055654f117_PlaylistManager.PREFS_NAME, 
				ContextWrapper.MODE_PRIVATE);
		// Reads the same file and key that persistStatus writes, so this reflects the last
		// setStatus call.
		if (prefs != null && prefs.contains(Audioplayer_1617022879_055654f117_PlaylistManager.STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					Audioplayer_1617022879_055654f117_PlaylistManager.STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Indicates whether or not the playlist is being expanded...
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether or not a playlist load or expand operation is pending...
	 * 
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicates whether or not a playlist 'save' or 'expand-and-save' operation 
	 * is in-progress...
	 * 
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// EXPANDING counts as saving because an expand ends in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so every caller in the process shares it, and it outlives any one service
		// instance.
		return currentPlaylist;
	}
	
	/**
	 * Broadcasts an error indicating that a playlist operation (load, expand or save) failed.
	 * May include the path of the file containing the failed playlist, and/or the ID of the 
	 * playlist that was expanding. Both arguments are optional.
	 * 
	 * @param filePath
	 * @param playlistId
	 */
	private void broadcastError(String filePath, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1617022879_055654f117_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is now, so callers must call setStatus before this.
		broadcastIntent.putExtra(Audioplayer_1617022879_055654f117_PlaylistManager.EXTRA_STATUS, status.name());
		if (filePath != null) {
			broadcastIntent.putExtra(Audioplayer_1617022879_055654f117_PlaylistManager.EXTRA_FILE_NAME, filePath);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audioplayer_1617022879_055654f117_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		// Local broadcasts reach only receivers in this process.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts an intent indicating that the playlist was saved at the given 
	 * file system path.
	 * 
	 * @param filePath
	 */
	private void broadcastPlaylistSaved(String filePath) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1617022879_055654f117_PlaylistManager.ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1617022879_055654f117_PlaylistManager.EXTRA_FILE_NAME, filePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Loads a playlist from the file path identified by the given path 
	 * string. Will only return the playlist if it is not older than the 
	 * given maximum age (in milliseconds), and not from the future (in the 
	 * case of a bad system clock). A maximum age of zero or less accepts 
	 * any age.
	 * 
	 * @param filePath
	 * @param maxUpdateInterval
	 * 
	 * @return
	 */
	private Playlist loadPlaylist(String filePath, long maxUpdateInterval) {
		Playlist playlist = null;
		
		// The loader is kept in a volatile field so onStartCommand and onDestroy can cancel it
		// from the main thread while this runs on the worker thread.
		playlistLoader = new Playlist.PlaylistLoader();		
		if (playlistLoader != null) {
			try {
				// Resolve "now" so that it is consistent throughout...
				long now = System.currentTimeMillis();
				
				// Load the playlist description file...
				playlistLoader.load(this, filePath);
				
				// A cancelled load returns null and leaves the status as the caller set it; a
				// stopped one sets ERROR_LOADING.
				if (playlistLoader.isCancelled()
						|| playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Check if the playlist is stale.
					//
					// Note: the timestamp may lie in the future, which 
					// is treated as stale as well...
					//
					long playlistAge = (now - playlistLoader.timestamp);
					// Example: with maxUpdateInterval 86400000, a file 2 hours old has age 7200000
					// and is accepted. A timestamp 1 minute ahead gives age -60000 and is stale.
					if (maxUpdateInterval <= 0
							|| (playlistAge >= 0 
									&& playlistAge <= maxUpdateInterval)) {	
						// FRESH is set only after the build succeeds.
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);					
					} else {
						// Stale playlist
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file sends no error broadcast here. The caller sends
				// PLAYLIST_NOT_LOADED with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Called to onCreate a new playlist manager. Should only ever be called once 
	 * by the OS.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses this manager, so none may run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Saves a playlist to persistent storage at the file system path 
	 * identified by the given string path.
	 * 
	 * Broadcasts an intent if the file is successfully saved.
	 * 
	 * @see {@link #broadcastPlaylistSaved(String)}
	 * 
	 * @param playlist
	 * @param filePath
	 * 
	 */
	private void savePlaylist (Playlist playlist, String filePath) {
		boolean saved = false;

		// A null playlist or a null or empty path skips the save and ends in ERROR_SAVING below.
		if (playlist != null 
				&& filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in playlistLoader so that onDestroy sees status SAVING and leaves this save
			// running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filePath);
				
				// SAVED is committed before the broadcast, so a receiver calling readStatus sees
				// it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filePath);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Every failed save, including an IOException, ends in ERROR_SAVING and an error broadcast
		// carrying the path.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}
	
	/**
	 * Sets the status of the playlist manager. Persists the value
	 * to shared preferences so that the status persists across
	 * device configuration changes. 
	 * 
	 * @param newStatus
	 */
	private void setStatus (PlaylistStatus newStatus) {
		// The field feeds the broadcasts; the persisted copy feeds the static is* queries.
		status = newStatus;
		persistStatus(STATUS, newStatus);
	}
	
	/**
	 * Sets a value within the application's shared preferences
	 * to indicate the current status of the playlist
	 * manager. This allows the status to be maintained across 
	 * device configuration changes, such as a portrait to
	 * landscape rotation. 
	 * 
	 * @param status
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus right after this returns the new
				// value.
				editor.commit();
			}
		}
	}
		
	/**
	 * Returns the prefix to use for 'action' strings.
	 * 
	 * @return
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist, e.g. the one to expand or save.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Cancels any active loading or expanding operation before the
	 * service is destroyed.
	 */
	@Override
	public void onDestroy () {
		// Cancel the playlist loads
		if (status != PlaylistStatus.SAVING 
					&& playlistLoader != null 
				&& (playlistLoader.isRunning() 
						|| playlistLoader.isPending())) {
			// Only running or pending loads are cancelled, and never while status is SAVING, so a
			// save in progress can finish.
			playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		}
		
		// Cancel the playlist expander 
		if (playlistExpander != null
					&& (playlistExpander.isRunning() 
							|| playlistExpander.isPending())) {
			// The expander is cancelled whatever the status.
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Receives an incoming Intent describing an action to perform (playlist 
	 * load/expand/save/cancel).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String path;
		
		if (intent != null) {
			String action = intent.getAction();
			// Each branch sets a working status first, so readStatus reports the operation while
			// it runs.
			if (ACTION_LOAD.equals(action)) {
				// Load playlist description file
				setStatus(PlaylistStatus.LOADING);
				// Get the path and max age (one day by default) from the Intent
				path = intent.getStringExtra(EXTRA_FILE_NAME);
				// createLoadIntent always passes 0. This one-day default applies only when the
				// extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				} else {
					Playlist newPlaylist =
						loadPlaylist(path, maxAge);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled 
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);						
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1617022879_055654f117_PlaylistManager.ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = newPlaylist;								
							AudioService.onPlaylistLoaded(newPlaylist);
							broadcastIntent.putExtra(Audioplayer_1617022879_055654f117_PlaylistManager.EXTRA_FILE_NAME, path);		
							broadcastIntent.putExtra(Audioplayer_1617022879_055654f117_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);					
						}
					} else {
						// Send the PLAYLIST_NOT_LOADED broadcast if the playlist wasn't loaded,
						// was stale or there was an error trying to load the file...
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1617022879_055654f117_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(Audioplayer_1617022879_055654f117_PlaylistManager.EXTRA_STATUS, status.name());							
						broadcastIntent.putExtra(Audioplayer_1617022879_055654f117_PlaylistManager.EXTRA_FILE_NAME, path);		
						broadcastManager.sendBroadcast(broadcastIntent);					
					}
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand and save playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Work on a snapshot of the current playlist
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// The id is kept so error broadcasts can name the playlist that was expanding.
					String playlistId = sourcePlaylist.id;
					Playlist newPlaylist = null;
					
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);				
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String saveFileName =
						intent.getStringExtra(EXTRA_FILE_NAME);
					// Saving needs the flag and a name other than "". A null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals(saveFileName) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel received before expansion starts skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander =
								new Playlist.PlaylistExpander(
										sourcePlaylist.id,
										sourcePlaylist.title);						
							if (playlistExpander != null) {
								// Load the Resources from the app's resource file
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);			
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								Playlist.PlaylistExpander expander = playlistExpander;
								// Metadata comes from the source playlist; only the tracks come
								// from the resource arrays.
								expander.description = 
									sourcePlaylist.description;
								expander.author = 
									sourcePlaylist.author;
								expander.artwork =
									sourcePlaylist.artwork;
								expander.category = 
									sourcePlaylist.category;
								
								// Expand the files into a playlist
								newPlaylist = 
									expander.addTracks(files, 
											titles, 
											descriptions, 
											trackTypes)
												.build();
							}
						}
					}
					
					// A cancelled expander reports CANCELLED_EXPANDING even if a playlist was
					// built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1617022879_055654f117_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(Audioplayer_1617022879_055654f117_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save comes after the EXPANDED broadcast, so the status then
							// moves on to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// ERROR: Current playlist is null...
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Neither path nor id is known, so the broadcast carries only the status.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist description file
				setStatus(PlaylistStatus.SAVING);
				// Get the path from the Intent
				path = intent.getStringExtra(EXTRA_FILE_NAME);
				// savePlaylist sets SAVING again and turns a null playlist or path into
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, path);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Handles a CANCEL request right away, before it is queued: flags the
	 * running operation as cancelled and stops the service. Every intent is
	 * then passed on to the IntentService.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread, because a cancel queued behind a running
			// load would reach onHandleIntent only after the load finished.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel. Shut the service down
				cancelled = true;
				// Cancel the playlist loads
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				// Cancel the playlist expander 
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also drops intents still waiting in the queue.
				stopSelf();
			}
		}
		// The CANCEL intent still reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
