package com.syvivio.apps;

// Receives the result of a track lookup
final class Audioplayer_1617023038_34dc18225c$16 implements TrackLookup.LoadCallback {
	final Audioplayer_1617023038_34dc18225c outer;
	final AudioItem val$audioItem;
	Audioplayer_1617023038_34dc18225c$16(Audioplayer_1617023038_34dc18225c activity, AudioItem audioItem) {
		outer = activity;
		val$audioItem = audioItem;

	}
	
	@Override
	public final void onResult(LoadResult result) {
		// Forwards the result together with the item captured when this callback was made.
		Audioplayer_1617023038_34dc18225c.access$3300(outer, val$audioItem, result);
	}
	
	@Override
	public final void onError(String trackId, int errorCode) {
		// Only codes -3 and -1 record the failed track; any other error code is ignored.
		if (errorCode == -3 
				|| errorCode == -1) {
			// Remember the track that failed
			outer.failedTrackId = trackId;
		}
	}
}
