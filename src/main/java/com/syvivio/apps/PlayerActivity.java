/*
 * Lists a playlist's tracks in a grid and shows one track's details in a dialog after a lookup.
 * The subclass supplies its playlist manager service, action prefix and four string arrays. On
 * create, a playlist the manager already holds is shown at once; otherwise a LOAD is started and a
 * local broadcast answers. PLAYLIST_LOADED or PLAYLIST_EXPANDED shows currentPlaylist(), while
 * PLAYLIST_NOT_LOADED with a missing or stale file makes an empty playlist current and sends
 * EXPAND. A track tap ends any earlier lookup, shows the wait dialog and starts a new one, whose
 * result the subclass handlers pass to showLookupResult, setTrackInfo and resetTrackInfoDialog
 * before showing dialog 2.
 */
package com.syvivio.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Audio Player application
// What the player screens share: the track list of the playlist that their own playlist manager
// loads (or, when its file is missing or stale, expands from the screen's string arrays and saves),
// and the track lookup behind the wait dialog (3) and the track info dialog (2)
abstract class PlayerActivity extends Activity
{
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WAIT = 3;

	private static final String EXTRA_PREFIX = "com.syvivio.apps.PlaylistManager.extra.";
	/**
	 * Passed to ColumnGridLayoutManager as the grid's starting span count.
	 */
	private static final int BASE_SPAN_COUNT = 2;

	/**
	 * The service that receives EXPAND; LOAD intents come from the subclass instead.
	 */
	private final Class<? extends Service> manager;
	/**
	 * Prefixes the three playlist broadcasts this screen listens to and the EXPAND action.
	 */
	private final String actionPrefix;
	// String arrays for EXPAND: files, titles, descriptions, track types
	private final int[] trackArrays;

	final TrackAdapter adapter = new TrackAdapter();
	/**
	 * At most one lookup is held; a new tap, cancel of the wait dialog, or onDestroy ends it.
	 */
	private TrackLookup lookup;
	/**
	 * Written by setTrackInfo and read only when onCreateDialog builds dialog 2.
	 */
	private String infoDialogTitle, infoDialogText;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
				// Other statuses are ignored and leave the list as it is.
				if (PlaylistStatus.NOT_FOUND.name().equals(status) || PlaylistStatus.STALE.name().equals(status))
					expandPlaylist();
			}
			else
				showPlaylist(currentPlaylist());
		}
	};

	/**
	 * At least four array ids must be given, in the order files, titles, descriptions, track
	 * types, because expandPlaylist reads indexes 0 to 3.
	 */
	PlayerActivity(Class<? extends Service> manager, String actionPrefix, int... trackArrays)
	{
		this.manager = manager;
		this.actionPrefix = actionPrefix;
		this.trackArrays = trackArrays;
	}

	/** The manager's own LOAD intent for the playlist file. */
	abstract Intent createLoadIntent(String filename);

	abstract Playlist currentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	/** A lookup of the item that reports to this screen's load callback; not started yet. */
	abstract TrackLookup createLookup(AudioItem item);

	/** Whether the track info fields are set for dialog 2. */
	abstract boolean isTrackInfoReady();

	/**
	 * A subclass named X uses "X.playlist", so LOAD reads and EXPAND saves the same file.
	 */
	final String playlistFilename() { return getClass().getSimpleName() + ".playlist"; }

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		RecyclerView tracks = findViewById(R.id.tracks);
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, BASE_SPAN_COUNT));
		tracks.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		// Registered before any LOAD is started, so the answering broadcast cannot be missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// If the manager already holds a playlist, it is shown without starting the service.
		Playlist playlist = currentPlaylist();
		if (playlist != null)
			showPlaylist(playlist);
		else
			startService(createLoadIntent(playlistFilename()));
	}

	@Override protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Ends the lookup so it no longer reports to this screen.
		endLookup();
		super.onDestroy();
	}

	private void expandPlaylist()
	{
		Playlist playlist = new Playlist();
		playlist.id = getClass().getSimpleName();
		playlist.title = getTitle().toString();
		// Made current before EXPAND starts, so currentPlaylist() is no longer null while the
		// manager expands.
		setCurrentPlaylist(playlist);
		// Explicit intent to the manager class; the null is the data URI.
		startService(new Intent(actionPrefix + "action.EXPAND", null, this, manager)
				.putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0])
				.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1])
				.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2])
				.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3])
				.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename()));
	}

	private void showPlaylist(Playlist playlist)
	{
		// A null playlist leaves the list empty rather than keeping old tracks.
		adapter.tracks.clear();
		if (playlist != null)
			adapter.tracks.addAll(playlist.tracks);
		adapter.notifyDataSetChanged();
	}

	final void onTrackClicked(AudioItem item)
	{
		// Any earlier lookup is ended first, so only the latest tap's lookup is held.
		endLookup();
		showDialog(DIALOG_WAIT);
		// The wait dialog is already up when the lookup starts; start() returns the lookup that is
		// kept.
		lookup = createLookup(item).start();
	}

	/** Called with the lookup's result: posts the error runnable, the runnable for a track without tags, or reads the tags. */
	final void showLookupResult(LoadResult result, Runnable error, Runnable noTags, final InfoCallback infoCallback)
	{
		// Null means the lookup failed, so only the error runnable is posted.
		if (result == null)
			runOnUiThread(error);
		else if (!result.hasTags)
			runOnUiThread(noTags);
		else
		{
			// The lookup calls back on its worker thread, so the tags are read off the main thread
			final TrackInfo trackInfo = TrackInfo.read(result.location);
			runOnUiThread(new Runnable()
			{
				@Override public void run() { infoCallback.onTrackInfo(trackInfo); }
			});
		}
	}

	/** The lookup is over: forget it, cancelling it if it still runs. */
	final void endLookup()
	{
		if (lookup != null)
			lookup.cancel();
		// Cleared even when cancel was not needed, so a second call does nothing.
		lookup = null;
	}

	/** Sets what dialog 2 shows: the title, then each detail that is not empty on a line of its own. */
	final void setTrackInfo(String title, String... details)
	{
		// Details keep their given order; for example "X", "", "1999" give the text "X\n1999".
		List<String> lines = new ArrayList<>();
		for (String detail : details)
			if (!TextUtils.isEmpty(detail))
				lines.add(detail);
		infoDialogTitle = title;
		infoDialogText = TextUtils.join("\n", lines);
	}

	/** Drops a dialog 2 built for an earlier track, so that the next showDialog(2) builds it anew. */
	final void resetTrackInfoDialog()
	{
		// Managed dialogs are cached by id, so without this showDialog(2) would reuse the old
		// text.
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override protected Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_WAIT)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			// Indeterminate, since no progress is reported by the lookup.
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.getting_track_info));
			// Back on the wait dialog gives its lookup up
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface d) { endLookup(); }
			});
			return dialog;
		}
		// Until the subclass marks the fields ready, no dialog 2 is built.
		if ((id == DIALOG_TRACK_INFO) && isTrackInfoReady())
		{
			return new AlertDialog.Builder(this)
					.setTitle(infoDialogTitle)
					.setMessage(infoDialogText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return null;
	}

	/** Shows each track's title and description; a tap looks the track up. */
	final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder>
	{
		/**
		 * Filled only by showPlaylist, which clears it before adding.
		 */
		final List<AudioItem> tracks = new ArrayList<>();

		final class TrackHolder extends RecyclerView.ViewHolder
		{
			TrackHolder(View view) { super(view); }
		}

		@Override public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// The two-line platform layout: text1 holds the title and text2 the description.
			return new TrackHolder(LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_2, parent, false));
		}

		@Override public void onBindViewHolder(TrackHolder holder, int position)
		{
			final AudioItem item = tracks.get(position);
			((TextView)holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
			((TextView)holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
			// Set on every bind, so a recycled view always taps the track it now shows.
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view) { onTrackClicked(item); }
			});
		}

		@Override public int getItemCount() { return tracks.size(); }
	}
}
