/*
 * Connects the shared player screen to its playlist manager, which here is asked through
 * getPackagePrefix, newLoadIntent and the last-playlist accessors. Lookup results pass through
 * static helpers that take the activity as an explicit argument instead of instance methods. A
 * result goes from TrackLookupCallback to applyLookupResult, then showLookupResult picks the
 * failure, no-tags or tagged handler. The success handlers fill the info fields, with the item's
 * location as the last detail, and set showingTrackInfo before dialog 2 is shown.
 */
package com.syvivio.apps;

import android.content.Intent;
import android.widget.Toast;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617029332_b1a85ca64d_PlaylistManager
public class Audioplayer_1617029332_b1a85ca64d extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String lookupMessage;

	// What dialog 2 shows
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation;
	/**
	 * isTrackInfoReady returns this, so dialog 2 is only built once a handler has set it.
	 */
	boolean showingTrackInfo;

	public Audioplayer_1617029332_b1a85ca64d()
	{
		// The prefix is used by PlayerActivity for the manager's broadcast and EXPAND actions; the
		// four array ids must stay in the order files, titles, descriptions, track types.
		super(Audioplayer_1617029332_b1a85ca64d_PlaylistManager.class, Audioplayer_1617029332_b1a85ca64d_PlaylistManager.getPackagePrefix(),
				R.array.audioplayer_1617029332_b1a85ca64d_files, R.array.audioplayer_1617029332_b1a85ca64d_titles,
				R.array.audioplayer_1617029332_b1a85ca64d_descriptions, R.array.audioplayer_1617029332_b1a85ca64d_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617029332_b1a85ca64d_PlaylistManager.newLoadIntent(this, filename); }

	/**
	 * Null until the manager holds a playlist, in which case PlayerActivity starts a load instead
	 * of showing tracks.
	 */
	@Override Playlist currentPlaylist() { return Audioplayer_1617029332_b1a85ca64d_PlaylistManager.getLastPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617029332_b1a85ca64d_PlaylistManager.setLastPlaylist(playlist); }

	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new TrackLookupCallback(this, item)); }

	@Override boolean isTrackInfoReady() { return showingTrackInfo; }

	/**
	 * Static, so it works on the activity passed in; the runnables and callback capture that same
	 * activity.
	 */
	static void applyLookupResult(Audioplayer_1617029332_b1a85ca64d a, AudioItem item, LoadResult result)
	{
		a.showLookupResult(result, new TrackInfoFailureRunnable(a),
				new TrackInfoRunnable(a, item), new TrackInfoCallback(a, item));
	}

	static void stopLookup(Audioplayer_1617029332_b1a85ca64d a) { a.endLookup(); }

	/**
	 * The location is the last detail, so it ends the dialog text; empty fields are skipped.
	 */
	static void updateTrackInfo(Audioplayer_1617029332_b1a85ca64d a) { a.setTrackInfo(a.infoTitle, a.infoArtist, a.infoAlbum, a.infoYear, a.infoComment, a.infoLocation); }

	/**
	 * Removing dialog 2 makes the next showDialog build it from the new text.
	 */
	static void prepareInfoDialog(Audioplayer_1617029332_b1a85ca64d a) { a.resetTrackInfoDialog(); }

	/**
	 * Load callback bound to one audio item. The result is passed to the outer activity together with
	 * that item.
	 */
	static final class TrackLookupCallback implements TrackLookup.LoadCallback {
		final Audioplayer_1617029332_b1a85ca64d outer;
		final AudioItem audioItem;

		TrackLookupCallback(Audioplayer_1617029332_b1a85ca64d outer, AudioItem audioItem) {
			this.outer = outer;
			this.audioItem = audioItem;
		}

		@Override
		public final void onResult(LoadResult loadResult) {
			// Runs on the lookup's worker thread, so the tag read in showLookupResult stays off
			// the main thread.
			Audioplayer_1617029332_b1a85ca64d.applyLookupResult(outer, this.audioItem, loadResult);
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 store the message; all other codes are ignored.
			if (code == TrackLookup.UNREADABLE || code == TrackLookup.NOT_FOUND) {
				// The message is only stored; nothing is shown to the user from this path.
				outer.lookupMessage = message;
			}
		}
	}

	/**
	 * Fills the outer activity's info fields for the captured item, then opens dialog 2 in place of
	 * dialog 3.
	 */
	static final class TrackInfoCallback implements InfoCallback {
		final Audioplayer_1617029332_b1a85ca64d outer;
		final AudioItem audioItem;

		TrackInfoCallback(Audioplayer_1617029332_b1a85ca64d outer, AudioItem audioItem) {
			this.outer = outer;
			this.audioItem = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(PlayerActivity.DIALOG_WAIT);
			// The lookup has finished, so the activity stops holding it before the dialog changes.
			Audioplayer_1617029332_b1a85ca64d.stopLookup(outer);
			outer.infoTitle = this.audioItem.title;
			// With no track info, the fields are cleared so values from an earlier track are not
			// shown.
			if (trackInfo != null) {
				outer.infoArtist = trackInfo.artist;
				outer.infoAlbum = trackInfo.album;
				outer.infoYear = trackInfo.year;
			} else {
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoYear = "";
			}
			outer.infoComment = "";
			// The location comes from the item, not from the tags, so it is set even when
			// trackInfo is null.
			outer.infoLocation = this.audioItem.location;
			// The text must be built before showDialog, because onCreateDialog reads what
			// setTrackInfo stored.
			Audioplayer_1617029332_b1a85ca64d.updateTrackInfo(outer);
			// Set before showDialog so the dialog is built in track-info mode.
			outer.showingTrackInfo = true;
			// Drops the dialog 2 of an earlier track, so showDialog builds one with the new title
			// and text.
			Audioplayer_1617029332_b1a85ca64d.prepareInfoDialog(outer);
			outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Same result as the track-info callback when there is no info: the title and location come from
	 * the item and every other field is empty.
	 */
	static final class TrackInfoRunnable implements Runnable {
		final Audioplayer_1617029332_b1a85ca64d outer;
		final AudioItem audioItem;

		TrackInfoRunnable(Audioplayer_1617029332_b1a85ca64d outer, AudioItem audioItem) {
			this.outer = outer;
			this.audioItem = audioItem;
		}

		@Override
		public final void run() {
			outer.removeDialog(PlayerActivity.DIALOG_WAIT);
			Audioplayer_1617029332_b1a85ca64d.stopLookup(outer);
			// Removing before the fields are set is enough, because the dialog is only rebuilt by
			// the later showDialog.
			Audioplayer_1617029332_b1a85ca64d.prepareInfoDialog(outer);
			outer.infoTitle = this.audioItem.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoComment = "";
			outer.infoLocation = this.audioItem.location;
			// With every other field empty, the dialog text holds just the location.
			Audioplayer_1617029332_b1a85ca64d.updateTrackInfo(outer);
			// Set before showDialog so the dialog is built in track-info mode.
			outer.showingTrackInfo = true;
			outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Failure path: closes dialog 3 and shows a toast instead of the info dialog.
	 */
	static final class TrackInfoFailureRunnable implements Runnable {
		final Audioplayer_1617029332_b1a85ca64d outer;

		TrackInfoFailureRunnable(Audioplayer_1617029332_b1a85ca64d outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			outer.removeDialog(PlayerActivity.DIALOG_WAIT);
			// The info fields and showingTrackInfo are left unchanged here.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
