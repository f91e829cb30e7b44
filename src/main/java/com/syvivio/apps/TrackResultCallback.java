package com.syvivio.apps;

/**
 * Receives looked-up info for one track and shows it: it clears the wait dialog and loading state,
 * then takes title and location from the item and artist, album and genre from the result. Those
 * three become empty strings when the result is null, and notes are always cleared. It then
 * refreshes the track view, marks the info ready and opens the track-info dialog.
 */
final class TrackResultCallback implements InfoCallback {
    final Audioplayer_1617022879_055654f117 owner;
    final AudioItem item;

    TrackResultCallback(Audioplayer_1617022879_055654f117 activity, AudioItem track) {
        owner = activity;
        item = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(PlayerActivity.DIALOG_WAIT);
        Audioplayer_1617022879_055654f117.dismissLoadingState(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoNotes = "";
        owner.trackInfoPath = item.location;
        Audioplayer_1617022879_055654f117.refreshTrackView(owner);
        owner.trackInfoReady = true;
        // Here prepareInfoDialog runs after the fields are set and trackInfoReady is true;
        // TrackInfoRunnable calls it before setting them.
        Audioplayer_1617022879_055654f117.prepareInfoDialog(owner);
        owner.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
