/*
 * Binds PlayerActivity to this screen's playlist manager and resource arrays, and exposes instance
 * helpers for lookup handlers. onItemResult gives showLookupResult an error, a details and a
 * dialog handler bound to the item. cancelTrackInfoRequest ends the lookup, and formatTrackDetails
 * pushes the six details fields to setTrackInfo.
 */
package com.syvivio.apps;

import android.content.Intent;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617029139_984042830a_PlaylistManager
public class Audioplayer_1617029139_984042830a extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String lastErrorMessage;

	// What dialog 2 shows
	String detailsTitle, detailsArtist, detailsAlbum, detailsGenre, detailsComment, detailsLocation;
	/**
	 * Reported by isTrackInfoReady; false until a handler sets it.
	 */
	boolean detailsReady;

	public Audioplayer_1617029139_984042830a()
	{
		super(Audioplayer_1617029139_984042830a_PlaylistManager.class, Audioplayer_1617029139_984042830a_PlaylistManager.getActionPrefix(),
				R.array.audioplayer_1617029139_984042830a_files, R.array.audioplayer_1617029139_984042830a_titles,
				R.array.audioplayer_1617029139_984042830a_descriptions, R.array.audioplayer_1617029139_984042830a_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617029139_984042830a_PlaylistManager.createLoadIntent(this, filename); }

	@Override Playlist currentPlaylist() { return Audioplayer_1617029139_984042830a_PlaylistManager.getCurrentPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617029139_984042830a_PlaylistManager.setCurrentPlaylist(playlist); }

	/**
	 * Each TrackLookup gets a listener that holds both this activity and the item being looked up.
	 */
	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new ItemResultListener(this, item)); }

	@Override boolean isTrackInfoReady() { return detailsReady; }

	/**
	 * New handlers are made per call, each bound to item, so the result is applied to the item it
	 * belongs to.
	 */
	void onItemResult(AudioItem item, LoadResult result)
	{
		showLookupResult(result, new TrackInfoErrorRunnable(this),
				new ShowTrackDetailsRunnable(this, item), new TrackInfoDialogListener(this, item));
	}

	void cancelTrackInfoRequest() { endLookup(); }

	/**
	 * Positional: title, artist, album, genre, comment and location reach setTrackInfo in that
	 * order.
	 */
	void formatTrackDetails() { setTrackInfo(detailsTitle, detailsArtist, detailsAlbum, detailsGenre, detailsComment, detailsLocation); }

	void prepareInfoDialog() { resetTrackInfoDialog(); }
}
