package com.syvivio.apps;

/**
 * Passes lookup results for one AudioItem back to the activity.
 */
final class TrackLookupCallback
                          implements TrackLookup.LoadCallback {
    final Audioplayer_1617024247_191581cc04 outer;
    final AudioItem item;    
    
    TrackLookupCallback(
                        final Audioplayer_1617024247_191581cc04 activity, 
                        final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }
    @Override
    public final void onResult(final LoadResult lookupTrackResult) {
        outer.lookupTrackResult(item, lookupTrackResult);
    }
    @Override
    public final void onError(final String url, final int responseCode) {
        // only the codes -3 and -1 keep the url
        if (responseCode == -3 || responseCode == -1) {
            // Any other response code leaves the previous lookupUrl in place.
            outer.lookupUrl = url;
        }
    }
}
