/*
 * Binds PlayerActivity to this screen's playlist manager and resource arrays. Unlike the
 * static-helper screens, its helpers are instance methods that handlers call on the activity they
 * hold. lookupTrackResult passes showLookupResult an error handler, a no-info handler and an info
 * handler bound to one item. TrackInfoRunnable fills the info fields from the item alone, pushes
 * them through updateInfoItems and opens DIALOG_TRACK_INFO after setting infoReady.
 */
package com.syvivio.apps;

import android.content.Intent;

// Audio Player application
// Player screen for the playlist of Audioplayer_1617024247_191581cc04_PlaylistManager
public class Audioplayer_1617024247_191581cc04 extends PlayerActivity
{
	// Message of the last lookup that found no track or could not read it
	String lookupMessage;

	// What dialog 2 shows
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/**
	 * Reported by isTrackInfoReady; TrackInfoRunnable sets it and nothing here clears it.
	 */
	boolean infoReady;

	public Audioplayer_1617024247_191581cc04()
	{
		super(Audioplayer_1617024247_191581cc04_PlaylistManager.class, Audioplayer_1617024247_191581cc04_PlaylistManager.getActionPrefix(),
				R.array.audioplayer_1617024247_191581cc04_files, R.array.audioplayer_1617024247_191581cc04_titles,
				R.array.audioplayer_1617024247_191581cc04_descriptions, R.array.audioplayer_1617024247_191581cc04_track_types);
	}

	@Override Intent createLoadIntent(String filename) { return Audioplayer_1617024247_191581cc04_PlaylistManager.createLoadIntent(this, filename); }

	@Override Playlist currentPlaylist() { return Audioplayer_1617024247_191581cc04_PlaylistManager.getCurrentPlaylist(); }

	@Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1617024247_191581cc04_PlaylistManager.setCurrentPlaylist(playlist); }

	@Override TrackLookup createLookup(AudioItem item) { return new TrackLookup(item, new TrackLookupCallback(this, item)); }

	@Override boolean isTrackInfoReady() { return infoReady; }

	/**
	 * Each call makes new handlers for item, so the fields end up describing the item the lookup
	 * was for.
	 */
	void lookupTrackResult(AudioItem item, LoadResult result)
	{
		showLookupResult(result, new TrackInfoErrorToast(this),
				new TrackInfoRunnable(this, item), new TrackInfoCallback(this, item));
	}

	void stopLookup() { endLookup(); }

	/**
	 * Positional: title, artist, album, genre, comment, description; the last is filled from the
	 * item's description, not its location.
	 */
	void updateInfoItems() { setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription); }

	void prepareInfoDialog() { resetTrackInfoDialog(); }

	/**
	 * Shows the info dialog with only the item's title and description when no track info is
	 * available.
	 */
	static final class TrackInfoRunnable
	                          implements Runnable {
	    final Audioplayer_1617024247_191581cc04 outer;
	    final AudioItem item;    
    
	    TrackInfoRunnable(final Audioplayer_1617024247_191581cc04 activity, 
	                        final AudioItem audioItem) {
	        outer = activity;
	        item = audioItem;
	    }
	    @Override
	    public final void run() {
	        // The wait dialog is removed, the lookup ended and the dialog reset, all before any
	        // field is written.
	        outer.removeDialog(PlayerActivity.DIALOG_WAIT);
	        outer.stopLookup();
	        outer.prepareInfoDialog();
	        // Only title and description come from the item; the four tag fields are blanked so
	        // nothing from an earlier item remains.
	        outer.infoTitle = item.title;
	        // no track info available
	        outer.infoArtist = "";
	        outer.infoAlbum = "";
	        outer.infoGenre = "";
	        outer.infoComment = "";
	        outer.infoDescription = item.description;
	        outer.updateInfoItems();
	        // Set before showDialog so the dialog is treated as ready.
	        outer.infoReady = true;
	        outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
	    }
	}
}
