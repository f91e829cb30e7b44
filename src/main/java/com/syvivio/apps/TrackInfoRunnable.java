package com.syvivio.apps;

/**
 * Shows track info for one item without looking up tags: it clears the wait dialog and loading
 * state, prepares the info dialog, and fills the activity's track-info fields with the item's
 * title and location and empty strings for the rest. It then refreshes the track view, marks the
 * info ready and opens the dialog.
 */
final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1617022879_055654f117 activity;
    final AudioItem item;

    TrackInfoRunnable(Audioplayer_1617022879_055654f117 audioplayerActivity, AudioItem track) {
        activity = audioplayerActivity;
        item = track;
    }

    @Override
    public final void run() {
        activity.removeDialog(PlayerActivity.DIALOG_WAIT);
        Audioplayer_1617022879_055654f117.dismissLoadingState(activity);
        Audioplayer_1617022879_055654f117.prepareInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoNotes = "";
        activity.trackInfoPath = item.location;
        Audioplayer_1617022879_055654f117.refreshTrackView(activity);
        activity.trackInfoReady = true;
        activity.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
