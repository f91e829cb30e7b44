/*
 * Fills the player activity's track info fields from a lookup result for one audio item, then
 * shows the track info dialog.
 */
package com.syvivio.apps;

final class TrackInfoCallback 
                          implements InfoCallback {
    final Audioplayer_1617024247_191581cc04 outer;
    final AudioItem item;    
    
    TrackInfoCallback(final Audioplayer_1617024247_191581cc04 activity, 
                        final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(PlayerActivity.DIALOG_WAIT);
        outer.stopLookup();
        outer.infoTitle = item.title;
        // A null trackInfo blanks artist, album and genre, so values from an earlier track do not
        // linger; title and description always come from the item.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateInfoItems();
        // Set after the info items are updated and before the dialog is prepared.
        outer.infoReady = true;
        outer.prepareInfoDialog();
        outer.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
