/*
 * Ties the shared player screen to its own playlist manager and string arrays, and routes a
 * finished lookup to one of three main-thread handlers. TrackLookupCallback receives the lookup
 * result and passes it with its captured item to onItemLoaderResult, which lets showLookupResult
 * choose failure, no-tags or tagged handling. The success handlers write the info fields and
 * trackInfoLoaded, which onCreateDialog reads through isTrackInfoReady, so these must be set
 * before dialog 2 is shown. Every handler first removes the wait dialog.
 */
package com.syvivio.apps;

import android.content.Intent;
import android.widget.Toast;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617029260_5f2cd18fcc_PlaylistManager
public class Audioplayer_1617029260_5f2cd18fcc extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String statusMessage;

	// What dialog 2 shows
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
	/**
	 * False until the first successful lookup; while false, dialog 2 cannot be built.
	 */
	boolean trackInfoLoaded;

	public Audioplayer_1617029260_5f2cd18fcc()
	{
		// The four array ids are read by position as files, titles, descriptions and track types
		// when the playlist is expanded.
		super(Audioplayer_1617029260_5f2cd18fcc_PlaylistManager.class, Audioplayer_1617029260_5f2cd18fcc_PlaylistManager.getActionPrefix(),
				R.array.audioplayer_1617029260_5f2cd18fcc_files, R.array.audioplayer_1617029260_5f2cd18fcc_titles,
				R.array.audioplayer_1617029260_5f2cd18fcc_descriptions, R.array.audioplayer_1617029260_5f2cd18fcc_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617029260_5f2cd18fcc_PlaylistManager.createLoadIntent(this, filename); }

	@Override Playlist currentPlaylist() { return Audioplayer_1617029260_5f2cd18fcc_PlaylistManager.getCurrentPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617029260_5f2cd18fcc_PlaylistManager.setCurrentPlaylist(playlist); }

	/**
	 * Each lookup gets its own callback holding the tapped item.
	 */
	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new TrackLookupCallback(this, item)); }

	@Override boolean isTrackInfoReady() { return trackInfoLoaded; }

	void onItemLoaderResult(AudioItem item, LoadResult result)
	{
		// The failure runnable carries no item; the two success handlers each capture the item to
		// fill title and description.
		showLookupResult(result, new TrackInfoFailureRunnable(this),
				new TrackInfoRunnable(this, item), new TrackInfoCallback(this, item));
	}

	void stopLookup() { endLookup(); }

	/**
	 * Empty strings are left out of the dialog text, so a field blanked to "" shows no line.
	 */
	void updateTrackInfo() { setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription); }

	void prepareInfoDialog() { resetTrackInfoDialog(); }

	/**
	 * Forwards item-loading results for the item captured at construction.
	 */
	static final class TrackLookupCallback implements TrackLookup.LoadCallback
	{
		TrackLookupCallback(Audioplayer_1617029260_5f2cd18fcc activity, AudioItem audioItem)
		{
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void onError(String message, int code)
		{
			// Messages with any other code are ignored.
			if (code == TrackLookup.UNREADABLE || code == TrackLookup.NOT_FOUND)
			{
				// Only the message is kept; no dialog or toast follows from this path.
				outer.statusMessage = message;
			}
		}

		@Override
		public final void onResult(LoadResult result)
		{
			// Called on the lookup's worker thread; the handlers that touch the screen are posted
			// to the main thread by showLookupResult.
			outer.onItemLoaderResult(item, result);
		}

		final Audioplayer_1617029260_5f2cd18fcc outer;
		final AudioItem item;
	}

	static final class TrackInfoCallback implements InfoCallback
	{
		TrackInfoCallback(Audioplayer_1617029260_5f2cd18fcc activity, AudioItem audioItem)
		{
			outer = activity;
			item = audioItem;
		}

		/**
		 * A null info clears artist, album and year. Comment is always cleared. Dialog 3 is removed
		 * before dialog 2 is shown.
		 */
		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			outer.removeDialog(PlayerActivity.DIALOG_WAIT);
			// Ends the lookup before the fields change, so the finished lookup is no longer held.
			outer.stopLookup();
			outer.infoTitle = item.title;
			if (info != null)
			{
				outer.infoArtist = info.artist;
				outer.infoAlbum = info.album;
				outer.infoYear = info.year;
			}
			else
			{
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoYear = "";
			}
			outer.infoComment = "";
			outer.infoDescription = item.description;
			// Must precede showDialog, since onCreateDialog reads the stored title and text.
			outer.updateTrackInfo();
			// Set before prepareInfoDialog so it sees the info as loaded.
			outer.trackInfoLoaded = true;
			outer.prepareInfoDialog();
			// Because the old dialog 2 was just removed, this builds a fresh one from the new
			// text.
			outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
		}

		final Audioplayer_1617029260_5f2cd18fcc outer;
		final AudioItem item;
	}

	/**
	 * Shows the track dialog with only title and description, without artist, album or year.
	 */
	static final class TrackInfoRunnable implements Runnable
	{
		final Audioplayer_1617029260_5f2cd18fcc outer;
		final AudioItem item;

		TrackInfoRunnable(Audioplayer_1617029260_5f2cd18fcc activity, AudioItem audioItem)
		{
			outer = activity;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(PlayerActivity.DIALOG_WAIT);
			outer.stopLookup();
			// Unlike TrackInfoCallback, prepareInfoDialog runs before the fields and trackInfoLoaded are set.
			outer.prepareInfoDialog();
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoComment = "";
			outer.infoDescription = item.description;
			// With artist, album, year and comment empty, the dialog text is only the description.
			outer.updateTrackInfo();
			outer.trackInfoLoaded = true;
			outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Failure path: the info fields and trackInfoLoaded are left unchanged.
	 */
	static final class TrackInfoFailureRunnable implements Runnable
	{
		TrackInfoFailureRunnable(Audioplayer_1617029260_5f2cd18fcc activity)
		{
			outer = activity;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(PlayerActivity.DIALOG_WAIT);
			// A long toast, shown with the activity as context; no dialog 2 opens.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		final Audioplayer_1617029260_5f2cd18fcc outer;
	}
}
