/*
 * Runs on the player to replace the wait dialog with the track-info dialog; only the item's title
 * and location are filled in, the other fields are blanked, and the ready flag is set before the
 * dialog is shown.
 */
package com.syvivio.apps;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audioplayer_1617029366_f6cb065ede outer;
	final AudioItem item;
	ShowTrackInfoRunnable(Audioplayer_1617029366_f6cb065ede audioplayer, AudioItem item) {
		outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(PlayerActivity.DIALOG_WAIT);
		outer.stopTrackInfoLookup();
		outer.prepareTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoSize = "";
		outer.infoPath = item.location;
		outer.updateTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
	}
}
