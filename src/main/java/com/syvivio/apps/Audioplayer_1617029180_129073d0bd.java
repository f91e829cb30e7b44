package com.syvivio.apps;

import android.content.Intent;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617029180_129073d0bd_PlaylistManager
public class Audioplayer_1617029180_129073d0bd extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String lastErrorMessage;

	// What dialog 2 shows
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
	boolean infoAvailable;

	public Audioplayer_1617029180_129073d0bd()
	{
		super(Audioplayer_1617029180_129073d0bd_PlaylistManager.class, Audioplayer_1617029180_129073d0bd_PlaylistManager.getActionPrefix(),
				R.array.audioplayer_1617029180_129073d0bd_files, R.array.audioplayer_1617029180_129073d0bd_titles,
				R.array.audioplayer_1617029180_129073d0bd_descriptions, R.array.audioplayer_1617029180_129073d0bd_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617029180_129073d0bd_PlaylistManager.createLoadIntent(this, filename); }

	@Override Playlist currentPlaylist() { return Audioplayer_1617029180_129073d0bd_PlaylistManager.getCurrentPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617029180_129073d0bd_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new Audioplayer_1617029180_129073d0bd$16(this, item)); }

	@Override boolean isTrackInfoReady() { return infoAvailable; }

	void HandleContentItemClicked_2(AudioItem item, LoadResult result)
	{
		showLookupResult(result, new Audioplayer_1617029180_129073d0bd$19(this),
				new Audioplayer_1617029180_129073d0bd$18(this, item), new Audioplayer_1617029180_129073d0bd$17(this, item));
	}

	void SetCurrentChoiceList() { endLookup(); }

	void SetTitle() { setTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription); }

	void Logbrd2Scr() { resetTrackInfoDialog(); }
}
