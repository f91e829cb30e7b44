/*
 * Follows the same arrangement as the other player screens, with its own dialog fields: item
 * title, tag title, artist, album, year and the item's description. TrackLookupCallback passes a
 * result to applyLookupResult, which gives showLookupResult a failure toast, a no-info handler and
 * an info handler, all made for the same item. The two success handlers write the six fields, push
 * them through updateTrackInfo, set trackInfoReady and open DIALOG_TRACK_INFO. They differ only in
 * taking tag values from trackInfo and in when prepareInfoDialog runs.
 */
package com.syvivio.apps;

import android.content.Intent;
import android.widget.Toast;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617024151_b779c46e7f_PlaylistManager
public class Audioplayer_1617024151_b779c46e7f extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String displayLoadFailureMessage;

	// What dialog 2 shows
	String itemTitle, title, artist, album, year, description;
	/**
	 * Reported by isTrackInfoReady; set by both success handlers and never cleared here.
	 */
	boolean trackInfoReady;

	public Audioplayer_1617024151_b779c46e7f()
	{
		super(Audioplayer_1617024151_b779c46e7f_PlaylistManager.class, Audioplayer_1617024151_b779c46e7f_PlaylistManager.getActionPrefix(),
				R.array.audioplayer_1617024151_b779c46e7f_files, R.array.audioplayer_1617024151_b779c46e7f_titles,
				R.array.audioplayer_1617024151_b779c46e7f_descriptions, R.array.audioplayer_1617024151_b779c46e7f_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617024151_b779c46e7f_PlaylistManager.newLoadIntent(this, filename); }

	@Override Playlist currentPlaylist() { return Audioplayer_1617024151_b779c46e7f_PlaylistManager.getCurrentPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617024151_b779c46e7f_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new TrackLookupCallback(this, item)); }

	@Override boolean isTrackInfoReady() { return trackInfoReady; }

	/**
	 * Fresh handlers are made per call, each bound to item, so a result is shown against the item
	 * it was looked up for.
	 */
	static void applyLookupResult(Audioplayer_1617024151_b779c46e7f a, AudioItem item, LoadResult result)
	{
		a.showLookupResult(result, new TrackInfoFailureRunnable(a),
				new TrackInfoRunnable(a, item), new TrackInfoCallback(a, item));
	}

	static void stopLookup(Audioplayer_1617024151_b779c46e7f a) { a.endLookup(); }

	/**
	 * Positional: itemTitle comes from the item and title from the tags, so the dialog can show
	 * both; description is last.
	 */
	static void updateTrackInfo(Audioplayer_1617024151_b779c46e7f a) { a.setTrackInfo(a.itemTitle, a.title, a.artist, a.album, a.year, a.description); }

	static void prepareInfoDialog(Audioplayer_1617024151_b779c46e7f a) { a.resetTrackInfoDialog(); }

	// Callback receiving the result of looking up an audio item.
	static final class TrackLookupCallback implements TrackLookup.LoadCallback {
		final Audioplayer_1617024151_b779c46e7f activity;
		final AudioItem item;

		TrackLookupCallback(Audioplayer_1617024151_b779c46e7f activity,
				AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(LoadResult result) {
			// Successful results are passed on to the activity together with the item this callback
			// was created for.
			Audioplayer_1617024151_b779c46e7f.applyLookupResult(activity, item, result);
		}

		@Override
		public final void onError(String message, int code) {
			// Note: only codes -3 and -1 are remembered; any others are
			// ignored
			if ((code == TrackLookup.UNREADABLE)
				|| (code == TrackLookup.NOT_FOUND)) {

				// Any other code leaves an earlier stored message unchanged; it is not cleared.
				activity.displayLoadFailureMessage = message;

			}
		}
	}

	// Callback showing the track information of an audio item.
	static final class TrackInfoCallback implements InfoCallback {
		final Audioplayer_1617024151_b779c46e7f activity;
		final AudioItem item;

		TrackInfoCallback(Audioplayer_1617024151_b779c46e7f activity,
				AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {

			// Remove the dialog that instructed the user to wait.
			activity.removeDialog(PlayerActivity.DIALOG_WAIT);
			Audioplayer_1617024151_b779c46e7f.stopLookup(activity);

			// A null trackInfo blanks title, artist, album and year, so no value from a previous item
			// remains.
			activity.itemTitle = item.title;
			if (trackInfo != null) {
				// Tag values are copied as trackInfo gives them, so a null tag field stays null
				// and does not become empty.
				activity.title = trackInfo.title;
				activity.artist = trackInfo.artist;
				activity.album = trackInfo.album;
				activity.year = trackInfo.year;
			} else {
				activity.title = "";
				activity.artist = "";
				activity.album = "";
				activity.year = "";
			}
			// description always comes from the AudioItem, whether or not tags were found.
			activity.description = item.description;
			Audioplayer_1617024151_b779c46e7f.updateTrackInfo(activity);
			activity.trackInfoReady = true;
			// Reset after the fields and flag are set, unlike TrackInfoRunnable.
			Audioplayer_1617024151_b779c46e7f.prepareInfoDialog(activity);
			// Every field is filled before showDialog(2) is called.
			activity.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
		}
	}

	// Shows the basic details of an audio item when its track information is
	// not available.
	static final class TrackInfoRunnable implements Runnable {
		final Audioplayer_1617024151_b779c46e7f activity;
		final AudioItem item;

		TrackInfoRunnable(Audioplayer_1617024151_b779c46e7f activity,
				AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {

			// Remove the dialog that instructed the user to wait and show only
			// the details the item itself provides
			activity.removeDialog(PlayerActivity.DIALOG_WAIT);
			// Ends the lookup before any field changes, as the info callback does.
			Audioplayer_1617024151_b779c46e7f.stopLookup(activity);
			Audioplayer_1617024151_b779c46e7f.prepareInfoDialog(activity);

			// The same fields are set as in the track-info callback with null info, but prepareInfoDialog is
			// called before they are filled.
			activity.itemTitle = item.title;
			activity.title = "";
			activity.artist = "";
			activity.album = "";
			activity.year = "";
			activity.description = item.description;
			Audioplayer_1617024151_b779c46e7f.updateTrackInfo(activity);
			// Set before showDialog, so isTrackInfoReady is already true by the time the dialog is
			// opened.
			activity.trackInfoReady = true;
			activity.showDialog(PlayerActivity.DIALOG_TRACK_INFO);

		}
	}

	// Tells the user that the track information could not be retrieved.
	static final class TrackInfoFailureRunnable implements Runnable {
		final Audioplayer_1617024151_b779c46e7f activity;

		TrackInfoFailureRunnable(Audioplayer_1617024151_b779c46e7f activity) {
			this.activity = activity;
		}

		/**
		 * Calls neither stopLookup nor updateTrackInfo and leaves the dialog fields and
		 * trackInfoReady as they were.
		 */
		@Override
		public final void run() {
			// The wait dialog is removed before the toast, so it does not stay open after a failure.
			activity.removeDialog(PlayerActivity.DIALOG_WAIT);
			Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		}
	}
}
