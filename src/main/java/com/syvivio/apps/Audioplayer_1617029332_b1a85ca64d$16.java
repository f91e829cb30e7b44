package com.syvivio.apps;

/**
 * Load callback bound to one audio item. The result is passed to the outer activity together with
 * that item.
 */
final class Audioplayer_1617029332_b1a85ca64d$16 implements TrackLookup.LoadCallback {
    final Audioplayer_1617029332_b1a85ca64d this$0;
    final AudioItem val$audioItem;

    Audioplayer_1617029332_b1a85ca64d$16(Audioplayer_1617029332_b1a85ca64d this$0, AudioItem val$audioItem) {
        this.this$0        = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_1617029332_b1a85ca64d.access$3300(this$0, this.val$audioItem, loadResult);
    }

    @Override
    public final void onError(String s, int event) {
        // Only events -3 and -1 store the message; all other events are ignored.
        if (event == -3 || event == -1) {
            this$0.lookupMessage = s;
        }
    }
}
