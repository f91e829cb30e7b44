package com.syvivio.apps;

/**
 * Same result as the track-info callback when there is no info: the title and location come from
 * the item and every other field is empty.
 */
final class Audioplayer_1617029332_b1a85ca64d$18 implements Runnable {
    final Audioplayer_1617029332_b1a85ca64d this$0;
    final AudioItem val$audioItem;

    Audioplayer_1617029332_b1a85ca64d$18(Audioplayer_1617029332_b1a85ca64d this$0, AudioItem val$audioItem) {
        this.this$0        = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1617029332_b1a85ca64d.access$5300(this$0);
        Audioplayer_1617029332_b1a85ca64d.access$5500(this$0);
        this$0.infoTitle = this.val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoLocation = this.val$audioItem.location;
        Audioplayer_1617029332_b1a85ca64d.access$5100(this$0);
        // Set before showDialog so the dialog is built in track-info mode.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
