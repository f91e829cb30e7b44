package com.syvivio.apps;

/**
 * Fills the outer activity's info fields for the captured item, then opens dialog 2 in place of
 * dialog 3.
 */
final class Audioplayer_1617029332_b1a85ca64d$17 implements InfoCallback {
    final Audioplayer_1617029332_b1a85ca64d this$0;
    final AudioItem val$audioItem;

    Audioplayer_1617029332_b1a85ca64d$17(Audioplayer_1617029332_b1a85ca64d this$0, AudioItem val$audioItem) {
        this.this$0        = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1617029332_b1a85ca64d.access$5300(this$0);
        this$0.infoTitle = this.val$audioItem.title;
        // With no track info, the fields are cleared so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = this.val$audioItem.location;
        Audioplayer_1617029332_b1a85ca64d.access$5100(this$0);
        // Set before showDialog so the dialog is built in track-info mode.
        this$0.showingTrackInfo = true;
        Audioplayer_1617029332_b1a85ca64d.access$5500(this$0);
        this$0.showDialog(2);
    }
}
