package com.syvivio.apps;

import android.widget.Toast;

// Tells the user that the track information could not be retrieved.
final class Audioplayer_1617024151_b779c46e7f$19 implements Runnable {
    final Audioplayer_1617024151_b779c46e7f activity;

    Audioplayer_1617024151_b779c46e7f$19(Audioplayer_1617024151_b779c46e7f activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The wait dialog is removed before the toast, so it does not stay open after a failure.
        activity.removeDialog(3);
        Toast.makeText(
            activity,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
