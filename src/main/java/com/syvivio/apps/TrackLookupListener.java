package com.syvivio.apps;

/**
 * Passes lookup results for one track on to the activity's static applyItemResult. On error it
 * records the message as lastLookupError only for the UNREADABLE and NOT_FOUND codes and ignores
 * any other code.
 */
final class TrackLookupListener
implements TrackLookup.LoadCallback {
    final Audioplayer_1617022879_055654f117 owner;
    final AudioItem item;

    TrackLookupListener(Audioplayer_1617022879_055654f117 audioplayerActivity, AudioItem track) {
        owner = audioplayerActivity;
        item = track;
    }

    @Override
    public final void onResult(LoadResult itemResult) {
        Audioplayer_1617022879_055654f117.applyItemResult(owner, item, itemResult);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == TrackLookup.UNREADABLE || code == TrackLookup.NOT_FOUND) {
            owner.lastLookupError = message;
        }
    }
}
