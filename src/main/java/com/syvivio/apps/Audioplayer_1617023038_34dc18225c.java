package com.syvivio.apps;

import android.content.Intent;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617023038_34dc18225c_PlaylistManager
public class Audioplayer_1617023038_34dc18225c extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String failedTrackId;

	// What dialog 2 shows
	String statusTitle, statusArtist, statusAlbum, statusGenre, statusComment, statusLocation;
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

	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new Audioplayer_1617023038_34dc18225c$16(this, item)); }

	@Override boolean isTrackInfoReady() { return showStatusInfo; }

	static void access$3300(Audioplayer_1617023038_34dc18225c a, AudioItem item, LoadResult result)
	{
		a.showLookupResult(result, new Audioplayer_1617023038_34dc18225c$19(a),
				new Audioplayer_1617023038_34dc18225c$18(a, item), new Audioplayer_1617023038_34dc18225c$17(a, item));
	}

	static void access$5300(Audioplayer_1617023038_34dc18225c a) { a.endLookup(); }

	static void access$5100(Audioplayer_1617023038_34dc18225c a) { a.setTrackInfo(a.statusTitle, a.statusArtist, a.statusAlbum, a.statusGenre, a.statusComment, a.statusLocation); }

	static void access$5500(Audioplayer_1617023038_34dc18225c a) { a.resetTrackInfoDialog(); }
}
