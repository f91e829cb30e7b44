/*
 * Passes a TrackLookup result for one audio item on to the player; for UNREADABLE and NOT_FOUND
 * errors it stores the message in lastErrorMessage, and it ignores every other error code.
 */
package com.syvivio.apps;

final class ItemResultListener implements TrackLookup.LoadCallback {

	final Audioplayer_1617029139_984042830a player;
	final AudioItem item;
	
	ItemResultListener(Audioplayer_1617029139_984042830a player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) {
		player.onItemResult(this.item, result);
	}
	
	@Override
	public final void onError(String message, int code) {
		if ( (code == TrackLookup.UNREADABLE) || (code == TrackLookup.NOT_FOUND) ) {
			player.lastErrorMessage = message;
		}
	}
	
}
