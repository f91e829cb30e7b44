package com.syvivio.apps;

/**
 * Shows the info dialog with only the title and path, and empty strings in all other fields.
 */
final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1617022879_055654f117 activity;
    final AudioItem trackParams;

    TrackInfoRunnable(Audioplayer_1617022879_055654f117 audioplayerActivity, AudioItem params) {
        activity = audioplayerActivity;
        trackParams = params;
    }

    @Override
    public final void run() {
        // Removes dialog 3 before showing dialog 2, as TrackResultCallback does.
        activity.removeDialog(3);
        Audioplayer_1617022879_055654f117.dismissLoadingState(activity);
        Audioplayer_1617022879_055654f117.clearTrackStrings(activity);
        activity.trackInfoTitle = trackParams.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoDescription = "";
        activity.trackInfoNotes = "";
        activity.trackInfoPath = trackParams.location;
        Audioplayer_1617022879_055654f117.refreshTrackView(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
