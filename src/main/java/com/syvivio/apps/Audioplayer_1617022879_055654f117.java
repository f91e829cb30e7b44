/*
 * Binds PlayerActivity to this screen's playlist manager and resource arrays. The overrides send
 * load intents and current-playlist reads and writes to the manager's static methods, and
 * createLookup starts a TrackLookup whose listener holds this activity and the item. The static
 * helpers take the activity as a parameter so handler objects can drive it. applyItemResult hands
 * three handlers built for the item to showLookupResult, refreshTrackView pushes the six trackInfo
 * fields to setTrackInfo, and the other two forward to endLookup and resetTrackInfoDialog.
 */
package com.syvivio.apps;

import android.content.Intent;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617022879_055654f117_PlaylistManager
public class Audioplayer_1617022879_055654f117 extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String lastLookupError;

	// What dialog 2 shows
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoNotes, trackInfoPath;
	/**
	 * What isTrackInfoReady reports; false until assigned.
	 */
	boolean trackInfoReady;

	public Audioplayer_1617022879_055654f117()
	{
		super(Audioplayer_1617022879_055654f117_PlaylistManager.class, Audioplayer_1617022879_055654f117_PlaylistManager.getActionPrefix(),
				R.array.audioplayer_1617022879_055654f117_files, R.array.audioplayer_1617022879_055654f117_titles,
				R.array.audioplayer_1617022879_055654f117_descriptions, R.array.audioplayer_1617022879_055654f117_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617022879_055654f117_PlaylistManager.createLoadIntent(this, filename); }

	@Override Playlist currentPlaylist() { return Audioplayer_1617022879_055654f117_PlaylistManager.getCurrentPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617022879_055654f117_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new TrackLookupListener(this, item)); }

	@Override boolean isTrackInfoReady() { return trackInfoReady; }

	/**
	 * Fresh handlers are built on every call, each bound to the item passed in, so a late result
	 * still fills in that item's details; showLookupResult receives all three.
	 */
	static void applyItemResult(Audioplayer_1617022879_055654f117 a, AudioItem item, LoadResult result)
	{
		a.showLookupResult(result, new TrackInfoFailureRunnable(a),
				new TrackInfoRunnable(a, item), new TrackResultCallback(a, item));
	}

	static void dismissLoadingState(Audioplayer_1617022879_055654f117 a) { a.endLookup(); }

	/**
	 * Arguments reach setTrackInfo in this fixed order: title, artist, album, genre, notes, path.
	 */
	static void refreshTrackView(Audioplayer_1617022879_055654f117 a) { a.setTrackInfo(a.trackInfoTitle, a.trackInfoArtist, a.trackInfoAlbum, a.trackInfoGenre, a.trackInfoNotes, a.trackInfoPath); }

	static void prepareInfoDialog(Audioplayer_1617022879_055654f117 a) { a.resetTrackInfoDialog(); }
}
