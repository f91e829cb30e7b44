package com.syvivio.apps;

// Callback showing the track information of an audio item.
final class Audioplayer_1617024151_b779c46e7f$17 implements InfoCallback {
    final Audioplayer_1617024151_b779c46e7f activity;
    final AudioItem item;

    Audioplayer_1617024151_b779c46e7f$17(Audioplayer_1617024151_b779c46e7f activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Remove the dialog that instructed the user to wait.
        activity.removeDialog(3);
        Audioplayer_1617024151_b779c46e7f.access$5300(activity);

        // A null trackInfo blanks title, artist, album and year, so no value from a previous item
        // remains.
        activity.current_item = item.title;
        if (trackInfo != null) {
            activity.title = trackInfo.title;
            activity.artist = trackInfo.artist;
            activity.album = trackInfo.album;
            activity.year = trackInfo.year;
        } else {
            activity.title = "";
            activity.artist = "";
            activity.album = "";
            activity.year = "";
        }
        activity.description = item.description;
        Audioplayer_1617024151_b779c46e7f.access$5100(activity);
        activity.show_time = true;
        Audioplayer_1617024151_b779c46e7f.access$5500(activity);
        // Every field is filled before showDialog(2) is called.
        activity.showDialog(2);
    }
}
