/*
 * Runnable that removes the wait dialog from the given activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.syvivio.apps;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audioplayer_1617024247_191581cc04 outer;
    
    TrackInfoErrorToast(final Audioplayer_1617024247_191581cc04 activity) {
        outer = activity;
    }
    @Override
    public final void run() {
        outer.removeDialog(PlayerActivity.DIALOG_WAIT);
        Toast.makeText(outer, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).show();
    }
}
