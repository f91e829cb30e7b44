/*
 * Closes the wait dialog, stops any pending track-info request, and shows the track-info dialog
 * with only the item's title and location filled and the other detail fields blank.
 */
package com.syvivio.apps;

final class ShowTrackDetailsRunnable implements Runnable {

	final Audioplayer_1617029139_984042830a player;
	final AudioItem item;
	
	ShowTrackDetailsRunnable(Audioplayer_1617029139_984042830a player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.player.removeDialog(PlayerActivity.DIALOG_WAIT);
		this.player.cancelTrackInfoRequest();
		this.player.prepareInfoDialog();
		this.player.detailsTitle = this.item.title;
		this.player.detailsArtist = "";
		this.player.detailsAlbum = "";
		this.player.detailsGenre = "";
		this.player.detailsComment = "";
		this.player.detailsLocation = this.item.location;
		this.player.formatTrackDetails();
		// Set after the text is formatted and before showDialog, so the dialog opens on complete
		// details.
		this.player.detailsReady = true;
		this.player.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
	}
	
}
