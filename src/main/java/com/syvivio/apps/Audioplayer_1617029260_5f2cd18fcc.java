package com.syvivio.apps;

import android.content.Intent;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617029260_5f2cd18fcc_PlaylistManager
public class Audioplayer_1617029260_5f2cd18fcc extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String statusMessage;

	// What dialog 2 shows
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
	boolean trackInfoLoaded;

	public Audioplayer_1617029260_5f2cd18fcc()
	{
		super(Audioplayer_1617029260_5f2cd18fcc_PlaylistManager.class, Audioplayer_1617029260_5f2cd18fcc_PlaylistManager.getActionPrefix(),
				R.array.audioplayer_1617029260_5f2cd18fcc_files, R.array.audioplayer_1617029260_5f2cd18fcc_titles,
				R.array.audioplayer_1617029260_5f2cd18fcc_descriptions, R.array.audioplayer_1617029260_5f2cd18fcc_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617029260_5f2cd18fcc_PlaylistManager.createLoadIntent(this, filename); }

	@Override Playlist currentPlaylist() { return Audioplayer_1617029260_5f2cd18fcc_PlaylistManager.getCurrentPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617029260_5f2cd18fcc_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new Audioplayer_1617029260_5f2cd18fcc$16(this, item)); }

	@Override boolean isTrackInfoReady() { return trackInfoLoaded; }

	void onItemLoaderResult(AudioItem item, LoadResult result)
	{
		showLookupResult(result, new Audioplayer_1617029260_5f2cd18fcc$19(this),
				new Audioplayer_1617029260_5f2cd18fcc$18(this, item), new Audioplayer_1617029260_5f2cd18fcc$17(this, item));
	}

	void removeCurrentAlert() { endLookup(); }

	void showCurrentTrackInfo() { setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription); }

	void refresh() { resetTrackInfoDialog(); }
}
