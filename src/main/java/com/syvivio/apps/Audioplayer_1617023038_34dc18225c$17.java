package com.syvivio.apps;

// Called with the retrieved track info
final class Audioplayer_1617023038_34dc18225c$17 implements InfoCallback {
	final Audioplayer_1617023038_34dc18225c outer;
	final AudioItem val$audioItem;
	Audioplayer_1617023038_34dc18225c$17(Audioplayer_1617023038_34dc18225c activity, AudioItem audioItem) {
		outer = activity;
		val$audioItem = audioItem;

	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the status dialog (2) is shown.
		outer.removeDialog(3);
		Audioplayer_1617023038_34dc18225c.access$5300(outer);
		// Show the status dialog with track information if it
		// was retrieved...
		outer.statusTitle = val$audioItem.title;
		// A null trackInfo still shows the dialog, with empty artist, album and genre.
		if (trackInfo != null) {
			outer.statusArtist = trackInfo.artist;
			outer.statusAlbum = trackInfo.album;
			outer.statusGenre = trackInfo.genre;
		} else {
			outer.statusArtist = "";
			outer.statusAlbum = "";
			outer.statusGenre = "";
		}
		// The comment is always empty, even when track info was found.
		outer.statusComment = "";
		outer.statusLocation = val$audioItem.location;
		Audioplayer_1617023038_34dc18225c.access$5100(outer);
		outer.showStatusInfo = true;
		Audioplayer_1617023038_34dc18225c.access$5500(outer);
		outer.showDialog(2);		
	}
}
