package com.syvivio.apps;

// Shows the basic details of an audio item when its track information is
// not available.
final class Audioplayer_1617024151_b779c46e7f$18 implements Runnable {
    final Audioplayer_1617024151_b779c46e7f activity;
    final AudioItem item;

    Audioplayer_1617024151_b779c46e7f$18(Audioplayer_1617024151_b779c46e7f activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {

        // Remove the dialog that instructed the user to wait and show only
        // the details the item itself provides
        activity.removeDialog(3);
        Audioplayer_1617024151_b779c46e7f.access$5300(activity);
        Audioplayer_1617024151_b779c46e7f.access$5500(activity);

        // The same fields are set as in the track-info callback with null info, but access$5500 is
        // called before they are filled.
        activity.current_item = item.title;
        activity.title = "";
        activity.artist = "";
        activity.album = "";
        activity.year = "";
        activity.description = item.description;
        Audioplayer_1617024151_b779c46e7f.access$5100(activity);
        activity.show_time = true;
        activity.showDialog(2);

    }
}
