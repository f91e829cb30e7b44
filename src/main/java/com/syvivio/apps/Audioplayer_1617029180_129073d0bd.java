/*
 * Binds the shared player screen to one playlist manager and its four string arrays, and turns a
 * finished track lookup into a toast or the track info dialog. A tap starts a TrackLookup. Its
 * TrackLookupCallback hands the result to applyLookupResult, which lets showLookupResult pick one
 * of three handlers to run on the main thread. Each handler removes the wait dialog, and the two
 * success handlers fill the info fields, push them with updateTrackInfo, set infoAvailable and
 * show dialog 2. The info fields and infoAvailable are shared state read when dialog 2 is built,
 * so they must be set before showDialog.
 */
package com.syvivio.apps;

import android.content.Intent;
import android.widget.Toast;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617029180_129073d0bd_PlaylistManager
public class Audioplayer_1617029180_129073d0bd extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String lastErrorMessage;

	// What dialog 2 shows
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
	/**
	 * Starts false, so onCreateDialog builds no dialog 2 until a lookup has filled the fields;
	 * nothing here sets it back to false.
	 */
	boolean infoAvailable;

	public Audioplayer_1617029180_129073d0bd()
	{
		// The array ids go in the order files, titles, descriptions, track types, because
		// PlayerActivity reads them by position when it expands the playlist.
		super(Audioplayer_1617029180_129073d0bd_PlaylistManager.class, Audioplayer_1617029180_129073d0bd_PlaylistManager.getActionPrefix(),
				R.array.audioplayer_1617029180_129073d0bd_files, R.array.audioplayer_1617029180_129073d0bd_titles,
				R.array.audioplayer_1617029180_129073d0bd_descriptions, R.array.audioplayer_1617029180_129073d0bd_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617029180_129073d0bd_PlaylistManager.createLoadIntent(this, filename); }

	@Override Playlist currentPlaylist() { return Audioplayer_1617029180_129073d0bd_PlaylistManager.getCurrentPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617029180_129073d0bd_PlaylistManager.setCurrentPlaylist(playlist); }

	/**
	 * A new callback per lookup captures the tapped item, so each result is paired with the item
	 * it was asked for.
	 */
	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new TrackLookupCallback(this, item)); }

	@Override boolean isTrackInfoReady() { return infoAvailable; }

	void applyLookupResult(AudioItem item, LoadResult result)
	{
		// The failure runnable needs no item, since it only removes the wait dialog and shows a
		// toast.
		showLookupResult(result, new TrackInfoFailureRunnable(this),
				new TrackInfoRunnable(this, item), new TrackInfoCallback(this, item));
	}

	void stopLookup() { endLookup(); }

	/**
	 * setTrackInfo drops empty details, so blanked fields add no blank lines: artist "X", album
	 * "", year "1999", comment "", description "D" give the text "X\n1999\nD".
	 */
	void updateTrackInfo() { setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription); }

	void prepareInfoDialog() { resetTrackInfoDialog(); }

	/**
	 * This forwards a loaded item to owner.applyLookupResult.
	 */
	static final class TrackLookupCallback implements TrackLookup.LoadCallback
	{
		final Audioplayer_1617029180_129073d0bd owner;
		final AudioItem item;

		TrackLookupCallback(Audioplayer_1617029180_129073d0bd owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		// Item has been loaded
		@Override
		public final void onResult(LoadResult result)
		{
			// Runs on the lookup's worker thread, which is why showLookupResult can read tags here
			// without blocking the screen.
			owner.applyLookupResult(item, result);
		}

		// Item has not been loaded
		@Override
		public final void onError(String message, int code)
		{
			// Only codes -3 and -1 store the message in lastErrorMessage. Other errors are dropped.
			if ((code == TrackLookup.UNREADABLE)
					|| (code == TrackLookup.NOT_FOUND))
			{
				owner.lastErrorMessage = message;
			}
		}
	}

	static final class TrackInfoCallback implements InfoCallback
	{
		final Audioplayer_1617029180_129073d0bd owner;
		final AudioItem item;

		TrackInfoCallback(Audioplayer_1617029180_129073d0bd owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Dialog 3 is removed before dialog 2 is shown.
			owner.removeDialog(PlayerActivity.DIALOG_WAIT);
			// Drops the activity's reference to the lookup, cancelling it if still held, so a
			// later tap starts clean.
			owner.stopLookup();

			owner.infoTitle = item.title;
			// A null trackInfo blanks artist, album and year, so values from an earlier item are not
			// shown.
			if (trackInfo != null)
			{
				owner.infoArtist = trackInfo.artist;
				owner.infoAlbum = trackInfo.album;
				owner.infoYear = trackInfo.year;
			}
			else
			{
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoYear = "";
			}
			owner.infoComment = "";
			owner.infoDescription = item.description;
			// The text must be built before the dialog, because onCreateDialog reads what
			// setTrackInfo stored.
			owner.updateTrackInfo();

			// Set before showDialog, otherwise onCreateDialog returns no dialog for id 2.
			owner.infoAvailable = true;
			// Removes any dialog 2 built for an earlier track, so showDialog builds it again with
			// the new text.
			owner.prepareInfoDialog();
			owner.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
		}
	}

	static final class TrackInfoRunnable implements Runnable
	{
		final Audioplayer_1617029180_129073d0bd owner;
		final AudioItem item;

		TrackInfoRunnable(Audioplayer_1617029180_129073d0bd owner, AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Dialog 3 is removed before dialog 2 is shown.
			owner.removeDialog(PlayerActivity.DIALOG_WAIT);
			owner.stopLookup();

			// Removing the old dialog before the fields are set still works, because only the
			// later showDialog builds it.
			owner.prepareInfoDialog();

			// Show the item info by itself
			owner.infoTitle = item.title;
			// Only the title and description are shown. The other fields are blanked so an earlier
			// item's values do not remain.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
			owner.infoComment = "";
			owner.infoDescription = item.description;
			owner.updateTrackInfo();

			owner.infoAvailable = true;
			owner.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
		}
	}

	static final class TrackInfoFailureRunnable implements Runnable
	{
		final Audioplayer_1617029180_129073d0bd owner;
		TrackInfoFailureRunnable(Audioplayer_1617029180_129073d0bd owner)
		{
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			// Dialog 3 is removed and a long toast is shown. No info dialog opens.
			owner.removeDialog(PlayerActivity.DIALOG_WAIT);
			// The activity is the toast's context; the info fields and infoAvailable stay as they
			// were.
			Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
		}
	}
}
