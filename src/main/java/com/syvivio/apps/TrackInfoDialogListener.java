/*
 * Receives track info for one item, copies it into the player's detail fields, then formats them
 * and shows the track-info dialog after closing the wait dialog.
 */
package com.syvivio.apps;

final class TrackInfoDialogListener implements InfoCallback {

	final Audioplayer_1617029139_984042830a player;
	final AudioItem item;
	
	TrackInfoDialogListener(Audioplayer_1617029139_984042830a player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		player.removeDialog(PlayerActivity.DIALOG_WAIT);
		player.cancelTrackInfoRequest();
		player.detailsTitle = item.title;
		// A null info leaves artist, album and genre empty; the comment is empty in both cases.
		if (info != null) {
			player.detailsArtist = info.artist;
			player.detailsAlbum = info.album;
			player.detailsGenre = info.genre;
		} else {
			player.detailsArtist = "";
			player.detailsAlbum = "";
			player.detailsGenre = "";
		}
		player.detailsComment = "";
		player.detailsLocation = item.location;
		player.formatTrackDetails();
		player.detailsReady = true;
		// Here the dialog is prepared after the fields are set, whereas ShowTrackDetailsRunnable
		// prepares it first.
		player.prepareInfoDialog();
		player.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
	}
	
}
