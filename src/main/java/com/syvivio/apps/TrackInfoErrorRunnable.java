/*
 * Closes the wait dialog and shows a long toast saying track info could not be retrieved, with the
 * player as the toast's context.
 */
package com.syvivio.apps;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1617029139_984042830a player;
	
	TrackInfoErrorRunnable(Audioplayer_1617029139_984042830a player) {
		this.player = player;
	}
	
	@Override
	public final void run() {
		this.player.removeDialog(PlayerActivity.DIALOG_WAIT);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
