/*
 * Lookup callback bound to one audio item: a result goes to the activity's lookupTrackResult
 * together with that item, while an error only changes the activity's lookupMessage.
 */
package com.syvivio.apps;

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
        // Passes the stored item so the activity knows which track the result belongs to.
        outer.lookupTrackResult(item, lookupTrackResult);
    }
    /**
     * Only the UNREADABLE and NOT_FOUND codes store their message; no dialog or toast is shown
     * here.
     */
    @Override
    public final void onError(final String message, final int code) {
        // only the codes -3 and -1 keep the message
        if (code == TrackLookup.UNREADABLE || code == TrackLookup.NOT_FOUND) {
            // Any other code leaves the previous lookupMessage in place.
            outer.lookupMessage = message;
        }
    }
}
