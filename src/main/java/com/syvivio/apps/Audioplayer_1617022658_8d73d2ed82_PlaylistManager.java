/*
 * Runs playlist work (load, expand, save, cancel) one request at a time on the IntentService
 * worker thread and reports each outcome as a local broadcast. A caller starts it with an action
 * intent, such as one built by loadIntent. onHandleIntent dispatches on the action, updates status
 * through setStatus, and keeps the resulting playlist in the process-wide currentPlaylist, which
 * expand and save then read, so a playlist must be loaded or set before either of them. Status is
 * also written to SharedPreferences, so the static isBusy and readStatus helpers can query it
 * without a service instance. Cancel requests skip the queue and set flags that the worker checks
 * after each long step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1617022658_8d73d2ed82_PlaylistManager extends IntentService {

	/**
	 * Actions that onHandleIntent dispatches on; CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD =
			"com.syvivio.apps.Audioplayer_1617022658_8d73d2ed82.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.syvivio.apps.Audioplayer_1617022658_8d73d2ed82.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.syvivio.apps.Audioplayer_1617022658_8d73d2ed82.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.syvivio.apps.Audioplayer_1617022658_8d73d2ed82.PlaylistManager.action.CANCEL";
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME =
			"com.syvivio.apps.Audioplayer_1617022658_8d73d2ed82.PlaylistManager";

	/**
	 * Actions of the broadcasts sent through LocalBroadcastManager, so only receivers in this
	 * app's process get them.
	 */
	private static final String PLAYLIST_LOADED_ACTION =
			"com.syvivio.apps.Audioplayer_1617022658_8d73d2ed82.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED_ACTION =
			"com.syvivio.apps.Audioplayer_1617022658_8d73d2ed82.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION =
			"com.syvivio.apps.Audioplayer_1617022658_8d73d2ed82.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_ACTION =
			"com.syvivio.apps.Audioplayer_1617022658_8d73d2ed82.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_NOT_LOADED_ACTION =
			"com.syvivio.apps.Audioplayer_1617022658_8d73d2ed82.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Extra keys for request and broadcast intents; the resource-id extras name string arrays used
	 * by the expand action.
	 */
	private static final String FILENAME_EXTRA =
			"com.syvivio.apps.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA =
        "com.syvivio.apps.PlaylistManager.extra.PLAYLIST_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA =
			"com.syvivio.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_EXTRA =
			"com.syvivio.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA =
			"com.syvivio.apps.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA =
			"com.syvivio.apps.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA =
			"com.syvivio.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA =
			"com.syvivio.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String STATUS_EXTRA =
			"com.syvivio.apps.PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist outlives any one service instance and is visible to
     * getCurrentPlaylist from anywhere in the process.
     */
    private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; the
	 * same holds for loader, expander and cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

    /**
	 * Create an intent to load a playlist asynchronously in a dedicated
	 * thread managed by this service
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1617022658_8d73d2ed82_PlaylistManager.class);
    	intent.putExtra(FILENAME_EXTRA, filename);
    	// A zero max age turns off the staleness check in loadPlaylist, which only applies a limit
    	// greater than zero.
    	intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    	return intent;
	}

	public Audioplayer_1617022658_8d73d2ed82_PlaylistManager() {
		super("Audioplayer_1617022658_8d73d2ed82_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so a cancel is acted on here at once instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by super, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // The loader is left alone while SAVING, because savePlaylist reuses the loader field to
        // write the file.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() ||
                        loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// With no extra the limit is one day.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel takes precedence over any result, so a playlist that finished
                    // loading after a cancel is dropped and an error is broadcast instead.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set, and AudioService told, before the
                            // broadcast, so a receiver that calls getCurrentPlaylist sees the new
                            // one.
                            setCurrentPlaylist(playlist);
                            AudioService.onPlaylistLoaded(playlist);
							loadedIntent.putExtra(FILENAME_EXTRA, filename);
							loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// The status extra tells receivers why there is no playlist: STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(STATUS_EXTRA, status.name());
						loadedIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
                    // A null or empty filename is reported as ERROR_LOADING with no attempt to
                    // open a file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on whatever load or setCurrentPlaylist last stored; with nothing
				// stored the request fails as ERROR_EXPANDING with no filename or id.
				final Playlist playlistToExpand = getCurrentPlaylist();
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				Resources resources = null;
				Playlist expandedPlaylist = null;
				String[] files = null;
				String[] titles = null;
				String[] descs = null;
				String[] trackTypes = null;
				boolean saveAfterExpanding = false;
				String filename = null;

				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) {
						saveAfterExpanding = true;
					}
					// Checked before the expander is created, so a cancel that arrived while
					// waiting in the queue skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null && ((resources = getResources()) != null)) {
                        // The expander starts from the current playlist's id and title and copies
                        // its category, author, description and artwork, so the expanded playlist
                        // keeps that metadata and gains the tracks from the four string arrays.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descs = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
                            expander.category = playlistToExpand.category;
                            expander.author = playlistToExpand.author;
                            expander.description = playlistToExpand.description;
                            expander.artwork = playlistToExpand.artwork;
							expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the expanded playlist becomes current before the
                            // broadcast and before any save.
                            setCurrentPlaylist(expandedPlaylist);
							loadedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the current playlist; savePlaylist itself reports a null playlist or empty
				// filename as ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME_EXTRA));
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * Returns null whenever no usable playlist results, leaving status as STALE, NOT_FOUND or
	 * ERROR_LOADING, or still LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
		        // Taken before loading, so the time spent loading is not counted in the playlist's
		        // age.
		        long now = System.currentTimeMillis();
				// FileNotFoundException
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with the default one-day limit (86,400,000 ms), a file stamped
					// 90,000,000 ms before now is stale; a timestamp later than now gives a
					// negative age and is also treated as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						// return a null playlist
						return playlist;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlist;
	}

    static boolean isBusyLoading(ContextWrapper ctx) {
        // Reads the stored status rather than the instance field, so it works from any context
        // without holding the service.
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING also counts as busy saving, since an expand request may save afterwards.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

	private void savePlaylist(Playlist playlist, String outputFilename) {
		if (playlist == null || (outputFilename == null || "".equals(outputFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFilename, null);
			return;
		}
		// Set again here because the expand path arrives with status EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one built around the playlist, which is what onDestroy
		// avoids cancelling during SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, outputFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(outputFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outputFilename, null);
			}
		}
	}

	/**
	 * Keeps the volatile field and the stored preference in step; every status change in this
	 * class goes through here.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		writeStatus(STATUS, status);
	}

	private void broadcastSaved(String filename) {
        Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which stage failed; filename and playlist id are added
        // only when known.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	private void writeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after setStatus returns
				// the new value.
				editor.commit();
			}
		}
	}

    /**
     * Matches the start of the action and broadcast names, which is PREFS_NAME followed by a dot.
     */
    public static String getPrefix() {
        return "com.syvivio.apps.Audioplayer_1617022658_8d73d2ed82.PlaylistManager.";
    }

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// With no stored key the result stays UNKNOWN; the stored string is always an enum
			// name written by writeStatus.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
