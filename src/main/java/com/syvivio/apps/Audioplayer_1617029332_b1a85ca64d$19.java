package com.syvivio.apps;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast instead of the info dialog.
 */
final class Audioplayer_1617029332_b1a85ca64d$19 implements Runnable {
    final Audioplayer_1617029332_b1a85ca64d this$0;

    Audioplayer_1617029332_b1a85ca64d$19(Audioplayer_1617029332_b1a85ca64d this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
