package com.syvivio.apps;

import android.widget.Toast;

final class Audioplayer_1617023038_34dc18225c$19 implements Runnable {
	final Audioplayer_1617023038_34dc18225c outer;
	Audioplayer_1617023038_34dc18225c$19(Audioplayer_1617023038_34dc18225c activity) {
		outer = activity;

	}
	
	// Error handler
	@Override
	public final void run() {
		outer.removeDialog(3);
		// On error, only dialog 3 is removed; no status dialog follows.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
