package com.syvivio.apps;

final class TrackInfoCallback implements InfoCallback {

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
        outer.removeDialog(3);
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
        outer.infoPath = item.path;
        outer.updateTrackInfo();

        // Set before the dialog is prepared and shown.
        outer.trackInfoReady = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);

	}
}
