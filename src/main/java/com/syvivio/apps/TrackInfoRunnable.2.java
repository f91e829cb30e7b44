package com.syvivio.apps;

/**
 * Shows the info dialog with only the item's title and description when no track info is
 * available.
 */
final class TrackInfoRunnable
                          implements Runnable {
    final Audioplayer_1617024247_191581cc04 outer;
    final AudioItem item;    
    
    TrackInfoRunnable(final Audioplayer_1617024247_191581cc04 activity, 
                        final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.updateTitle();
        outer.prepareInfoDialog();
        outer.infoTitle = item.title;
        // no track info available
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateInfoItems();
        // Set before showDialog so the dialog is treated as ready.
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
