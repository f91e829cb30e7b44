package com.syvivio.apps;

import android.content.Intent;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617024151_b779c46e7f_PlaylistManager
public class Audioplayer_1617024151_b779c46e7f extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String displayLoadFailureMessage;

	// What dialog 2 shows
	String current_item, title, artist, album, year, description;
	boolean show_time;

	public Audioplayer_1617024151_b779c46e7f()
	{
		super(Audioplayer_1617024151_b779c46e7f_PlaylistManager.class, Audioplayer_1617024151_b779c46e7f_PlaylistManager.getActionPrefix(),
				R.array.audioplayer_1617024151_b779c46e7f_files, R.array.audioplayer_1617024151_b779c46e7f_titles,
				R.array.audioplayer_1617024151_b779c46e7f_descriptions, R.array.audioplayer_1617024151_b779c46e7f_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617024151_b779c46e7f_PlaylistManager.newLoadIntent(this, filename); }

	@Override Playlist currentPlaylist() { return Audioplayer_1617024151_b779c46e7f_PlaylistManager.getCurrentPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617024151_b779c46e7f_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new Audioplayer_1617024151_b779c46e7f$16(this, item)); }

	@Override boolean isTrackInfoReady() { return show_time; }

	static void access$3300(Audioplayer_1617024151_b779c46e7f a, AudioItem item, LoadResult result)
	{
		a.showLookupResult(result, new Audioplayer_1617024151_b779c46e7f$19(a),
				new Audioplayer_1617024151_b779c46e7f$18(a, item), new Audioplayer_1617024151_b779c46e7f$17(a, item));
	}

	static void access$5300(Audioplayer_1617024151_b779c46e7f a) { a.endLookup(); }

	static void access$5100(Audioplayer_1617024151_b779c46e7f a) { a.setTrackInfo(a.current_item, a.title, a.artist, a.album, a.year, a.description); }

	static void access$5500(Audioplayer_1617024151_b779c46e7f a) { a.resetTrackInfoDialog(); }
}
