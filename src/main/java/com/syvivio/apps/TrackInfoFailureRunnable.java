package com.syvivio.apps;

import android.widget.Toast;

/**
 * Runnable, run on the activity it holds, that removes the wait dialog and shows a long toast
 * saying track info could not be obtained.
 */
final class TrackInfoFailureRunnable implements Runnable {
    final Audioplayer_1617022879_055654f117 owner;

    TrackInfoFailureRunnable(Audioplayer_1617022879_055654f117 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(PlayerActivity.DIALOG_WAIT);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
