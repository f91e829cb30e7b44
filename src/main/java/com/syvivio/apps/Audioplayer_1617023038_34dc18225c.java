/*
 * Binds PlayerActivity to this screen's playlist manager and resource arrays, and holds the three
 * handlers for a lookup's result. TrackLookupCallback forwards a result to applyLookupResult,
 * which gives showLookupResult a failure, a no-info and an info handler built for the same item.
 * The two success handlers fill the six status fields, push them with updateTrackInfo, set
 * showStatusInfo and open DIALOG_TRACK_INFO. The failure handler only closes DIALOG_WAIT and shows
 * a toast; all shared state lives in the activity's fields.
 */
package com.syvivio.apps;

import android.content.Intent;
import android.widget.Toast;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617023038_34dc18225c_PlaylistManager
public class Audioplayer_1617023038_34dc18225c extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String lastErrorMessage;

	// What dialog 2 shows
	String statusTitle, statusArtist, statusAlbum, statusGenre, statusComment, statusLocation;
	/**
	 * Reported by isTrackInfoReady; both success handlers set it before opening the dialog, and
	 * nothing here clears it.
	 */
	boolean showStatusInfo;

	public Audioplayer_1617023038_34dc18225c()
	{
		super(Audioplayer_1617023038_34dc18225c_PlaylistManager.class, Audioplayer_1617023038_34dc18225c_PlaylistManager.getActionPrefix(),
				R.array.audioplayer_1617023038_34dc18225c_files, R.array.audioplayer_1617023038_34dc18225c_titles,
				R.array.audioplayer_1617023038_34dc18225c_descriptions, R.array.audioplayer_1617023038_34dc18225c_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617023038_34dc18225c_PlaylistManager.buildLoadIntent(this, filename); }

	@Override Playlist currentPlaylist() { return Audioplayer_1617023038_34dc18225c_PlaylistManager.getCurrentPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617023038_34dc18225c_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new TrackLookupCallback(this, item)); }

	@Override boolean isTrackInfoReady() { return showStatusInfo; }

	/**
	 * Each call builds new handlers bound to the given item, so the fields are filled from the
	 * item the lookup was started for.
	 */
	static void applyLookupResult(Audioplayer_1617023038_34dc18225c a, AudioItem item, LoadResult result)
	{
		a.showLookupResult(result, new TrackInfoFailureRunnable(a),
				new TrackInfoRunnable(a, item), new TrackInfoCallback(a, item));
	}

	static void stopLookup(Audioplayer_1617023038_34dc18225c a) { a.endLookup(); }

	/**
	 * Positional: title, artist, album, genre, comment and location reach setTrackInfo in that
	 * order.
	 */
	static void updateTrackInfo(Audioplayer_1617023038_34dc18225c a) { a.setTrackInfo(a.statusTitle, a.statusArtist, a.statusAlbum, a.statusGenre, a.statusComment, a.statusLocation); }

	static void prepareInfoDialog(Audioplayer_1617023038_34dc18225c a) { a.resetTrackInfoDialog(); }

	// Receives the result of a track lookup
	static final class TrackLookupCallback implements TrackLookup.LoadCallback {
		final Audioplayer_1617023038_34dc18225c outer;
		final AudioItem audioItem;
		TrackLookupCallback(Audioplayer_1617023038_34dc18225c activity, AudioItem audioItem) {
			outer = activity;
			this.audioItem = audioItem;

		}

		@Override
		public final void onResult(LoadResult result) {
			// Forwards the result together with the item captured when this callback was made.
			Audioplayer_1617023038_34dc18225c.applyLookupResult(outer, audioItem, result);
		}

		/**
		 * A code that is not recorded leaves the previous message in place, so lastErrorMessage
		 * may come from an earlier lookup.
		 */
		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 record the message; any other error code is ignored.
			if (code == TrackLookup.UNREADABLE 
					|| code == TrackLookup.NOT_FOUND) {
				// Remember the message
				outer.lastErrorMessage = message;
			}
		}
	}

	// Called with the retrieved track info
	static final class TrackInfoCallback implements InfoCallback {
		final Audioplayer_1617023038_34dc18225c outer;
		final AudioItem audioItem;
		TrackInfoCallback(Audioplayer_1617023038_34dc18225c activity, AudioItem audioItem) {
			outer = activity;
			this.audioItem = audioItem;

		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed before the status dialog (2) is shown.
			outer.removeDialog(PlayerActivity.DIALOG_WAIT);
			// The lookup is ended before any field changes; the location comes from the item,
			// never from trackInfo.
			Audioplayer_1617023038_34dc18225c.stopLookup(outer);
			// Show the status dialog with track information if it
			// was retrieved...
			outer.statusTitle = audioItem.title;
			// A null trackInfo still shows the dialog, with empty artist, album and genre.
			if (trackInfo != null) {
				outer.statusArtist = trackInfo.artist;
				outer.statusAlbum = trackInfo.album;
				outer.statusGenre = trackInfo.genre;
			} else {
				outer.statusArtist = "";
				outer.statusAlbum = "";
				outer.statusGenre = "";
			}
			// The comment is always empty, even when track info was found.
			outer.statusComment = "";
			outer.statusLocation = audioItem.location;
			Audioplayer_1617023038_34dc18225c.updateTrackInfo(outer);
			outer.showStatusInfo = true;
			// Here the dialog is reset after the fields are filled and the flag set, whereas
			// TrackInfoRunnable resets it first.
			Audioplayer_1617023038_34dc18225c.prepareInfoDialog(outer);
			outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);		
		}
	}

	// Shows the status dialog without track information
	static final class TrackInfoRunnable implements Runnable {
		final Audioplayer_1617023038_34dc18225c outer;
		final AudioItem audioItem;

		TrackInfoRunnable(Audioplayer_1617023038_34dc18225c activity, AudioItem audioItem) {
			outer = activity;
			this.audioItem = audioItem;

		}

		@Override
		public final void run() {
			// Same steps as the info callback with a null trackInfo, except for when
			// prepareInfoDialog runs.
			outer.removeDialog(PlayerActivity.DIALOG_WAIT);
			Audioplayer_1617023038_34dc18225c.stopLookup(outer);
			Audioplayer_1617023038_34dc18225c.prepareInfoDialog(outer);
			// Just show the status dialog with no track information if
			// none was provided...
			outer.statusTitle = audioItem.title;
			outer.statusArtist = "";
			outer.statusAlbum = "";
			outer.statusGenre = "";
			outer.statusComment = "";
			outer.statusLocation = audioItem.location;
			Audioplayer_1617023038_34dc18225c.updateTrackInfo(outer);
			outer.showStatusInfo = true;
			// showStatusInfo must be set before dialog 2 is shown.
			outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);		
		}
	}

	/**
	 * Unlike the other two handlers it calls neither stopLookup nor updateTrackInfo, so the status
	 * fields and showStatusInfo keep their earlier values.
	 */
	static final class TrackInfoFailureRunnable implements Runnable {
		final Audioplayer_1617023038_34dc18225c outer;
		TrackInfoFailureRunnable(Audioplayer_1617023038_34dc18225c activity) {
			outer = activity;

		}

		// Error handler
		@Override
		public final void run() {
			outer.removeDialog(PlayerActivity.DIALOG_WAIT);
			// On error, only dialog 3 is removed; no status dialog follows.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
