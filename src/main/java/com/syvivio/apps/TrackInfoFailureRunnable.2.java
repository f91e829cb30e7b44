package com.syvivio.apps;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audioplayer_1617029366_f6cb065ede outer;
	
	TrackInfoFailureRunnable(Audioplayer_1617029366_f6cb065ede audioplayer) {
		outer = audioplayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}	
}
