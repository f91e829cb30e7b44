package com.syvivio.apps;

import android.content.Intent;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617029332_b1a85ca64d_PlaylistManager
public class Audioplayer_1617029332_b1a85ca64d extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String lookupMessage;

	// What dialog 2 shows
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation;
	boolean showingTrackInfo;

	public Audioplayer_1617029332_b1a85ca64d()
	{
		super(Audioplayer_1617029332_b1a85ca64d_PlaylistManager.class, Audioplayer_1617029332_b1a85ca64d_PlaylistManager.getPackagePrefix(),
				R.array.audioplayer_1617029332_b1a85ca64d_files, R.array.audioplayer_1617029332_b1a85ca64d_titles,
				R.array.audioplayer_1617029332_b1a85ca64d_descriptions, R.array.audioplayer_1617029332_b1a85ca64d_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617029332_b1a85ca64d_PlaylistManager.newLoadIntent(this, filename); }

	@Override Playlist currentPlaylist() { return Audioplayer_1617029332_b1a85ca64d_PlaylistManager.getLastPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617029332_b1a85ca64d_PlaylistManager.setLastPlaylist(playlist); }

	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new Audioplayer_1617029332_b1a85ca64d$16(this, item)); }

	@Override boolean isTrackInfoReady() { return showingTrackInfo; }

	static void access$3300(Audioplayer_1617029332_b1a85ca64d a, AudioItem item, LoadResult result)
	{
		a.showLookupResult(result, new Audioplayer_1617029332_b1a85ca64d$19(a),
				new Audioplayer_1617029332_b1a85ca64d$18(a, item), new Audioplayer_1617029332_b1a85ca64d$17(a, item));
	}

	static void access$5300(Audioplayer_1617029332_b1a85ca64d a) { a.endLookup(); }

	static void access$5100(Audioplayer_1617029332_b1a85ca64d a) { a.setTrackInfo(a.infoTitle, a.infoArtist, a.infoAlbum, a.infoYear, a.infoComment, a.infoLocation); }

	static void access$5500(Audioplayer_1617029332_b1a85ca64d a) { a.resetTrackInfoDialog(); }
}
