package com.syvivio.apps;

// Callback receiving the result of looking up an audio item.
final class Audioplayer_1617024151_b779c46e7f$16 implements TrackLookup.LoadCallback {
    final Audioplayer_1617024151_b779c46e7f activity;
    final AudioItem item;

    Audioplayer_1617024151_b779c46e7f$16(Audioplayer_1617024151_b779c46e7f activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        // Successful results are passed on to the activity together with the item this callback
        // was created for.
        Audioplayer_1617024151_b779c46e7f.access$3300(activity, item, result);
    }

    @Override
    public final void onError(String filename, int status) {
        // Note: only status codes -3 and -1 are remembered; any others are
        // ignored
        if ((status == -3)
            || (status == -1)) {
            
            // Any other status leaves an earlier stored filename unchanged; it is not cleared.
            activity.displayLoadFailureMessage = filename;
            
        }
    }
}
