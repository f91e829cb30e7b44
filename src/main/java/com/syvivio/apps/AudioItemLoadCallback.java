/*
 * Passes the outcome of a track lookup for one audio item back to the player object: a result is
 * forwarded with the item, and an error only records its message.
 */
package com.syvivio.apps;

final class AudioItemLoadCallback implements TrackLookup.LoadCallback {

	final Audioplayer_1617029366_f6cb065ede outer;
	final AudioItem item;
	
	AudioItemLoadCallback(Audioplayer_1617029366_f6cb065ede audioplayer, AudioItem item) {
		outer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		outer.onAudioItemLoaded(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these two codes are recorded; any other error is dropped, and lastErrorMessage
		// keeps whatever it held before.
		if (code == TrackLookup.UNREADABLE || code == TrackLookup.NOT_FOUND)
			outer.lastErrorMessage = message;
	}
}
