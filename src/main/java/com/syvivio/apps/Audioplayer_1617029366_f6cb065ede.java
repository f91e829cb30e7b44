/*
 * Connects the shared player screen to its playlist manager and string arrays, and turns a
 * lookup's result into the info dialog or a toast. Results reach onAudioItemLoaded, which lets
 * showLookupResult choose the failure runnable, a no-tags runnable or TrackInfoCallback.
 * TrackInfoCallback fills the info fields, with the item location as the path, then sets
 * trackInfoReady before rebuilding and showing dialog 2. The fields and trackInfoReady are shared
 * state that onCreateDialog reads.
 */
package com.syvivio.apps;

import android.content.Intent;
import android.widget.Toast;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617029366_f6cb065ede_PlaylistManager
public class Audioplayer_1617029366_f6cb065ede extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String lastErrorMessage;

	// What dialog 2 shows
	String infoTitle, infoArtist, infoAlbum, infoYear, infoSize, infoPath;
	/**
	 * isTrackInfoReady returns this; until it is true, dialog 2 is not built.
	 */
	boolean trackInfoReady;

	public Audioplayer_1617029366_f6cb065ede()
	{
		// The array ids are read by position as files, titles, descriptions and track types.
		super(Audioplayer_1617029366_f6cb065ede_PlaylistManager.class, Audioplayer_1617029366_f6cb065ede_PlaylistManager.getActionPrefix(),
				R.array.audioplayer_1617029366_f6cb065ede_files, R.array.audioplayer_1617029366_f6cb065ede_titles,
				R.array.audioplayer_1617029366_f6cb065ede_descriptions, R.array.audioplayer_1617029366_f6cb065ede_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617029366_f6cb065ede_PlaylistManager.buildLoadIntent(this, filename); }

	@Override Playlist currentPlaylist() { return Audioplayer_1617029366_f6cb065ede_PlaylistManager.getCurrentPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617029366_f6cb065ede_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new AudioItemLoadCallback(this, item)); }

	@Override boolean isTrackInfoReady() { return trackInfoReady; }

	void onAudioItemLoaded(AudioItem item, LoadResult result)
	{
		showLookupResult(result, new TrackInfoFailureRunnable(this),
				new ShowTrackInfoRunnable(this, item), new TrackInfoCallback(this, item));
	}

	void stopTrackInfoLookup() { endLookup(); }

	/**
	 * The size and path are the last two details; any of them left empty gives no line.
	 */
	void updateTrackInfo() { setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoSize, infoPath); }

	void prepareTrackInfoDialog() { resetTrackInfoDialog(); }

	static final class TrackInfoCallback implements InfoCallback {

	    final Audioplayer_1617029366_f6cb065ede outer;
	    final AudioItem item; 
		TrackInfoCallback(Audioplayer_1617029366_f6cb065ede audioplayer, AudioItem item) {
			outer = audioplayer;
			this.item = item;
		}
	
	    /** Callback to handle the TrackInfo showing some track's info. */
		@Override
		public final void onTrackInfo(TrackInfo result) {
	        // Fills the fields before showing dialog 2. A null result clears artist, album and year,
	        // so values from an earlier track are not shown.
	        outer.removeDialog(PlayerActivity.DIALOG_WAIT);
	        // Stops holding the finished lookup before the dialog changes.
	        outer.stopTrackInfoLookup();
	        outer.infoTitle = item.title;
	        if (result != null)
	        {
	            outer.infoArtist = result.artist;
	            outer.infoAlbum = result.album;
	            outer.infoYear = result.year;
	        }
	        else
	        {
	            outer.infoArtist = "";
	            outer.infoAlbum = "";
	            outer.infoYear = "";
	        }
	        // Size is always cleared here, whatever the result holds.
	        outer.infoSize = "";
	        // Taken from the item, so the path is set even when the result is null.
	        outer.infoPath = item.location;
	        // Builds the text that onCreateDialog will read, so it must come before showDialog.
	        outer.updateTrackInfo();

	        // Set before the dialog is prepared and shown.
	        outer.trackInfoReady = true;
	        // Removes the earlier dialog 2, so showDialog builds it again from the new text.
	        outer.prepareTrackInfoDialog();
	        outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);

		}
	}

	static final class TrackInfoFailureRunnable implements Runnable {
		final Audioplayer_1617029366_f6cb065ede outer;
	
		TrackInfoFailureRunnable(Audioplayer_1617029366_f6cb065ede audioplayer) {
			outer = audioplayer;
		}

		@Override
		public final void run() {
			outer.removeDialog(PlayerActivity.DIALOG_WAIT);
			// No info field or trackInfoReady is changed on this path.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}	
	}
}
