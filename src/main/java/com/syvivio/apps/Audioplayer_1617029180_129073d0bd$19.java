package com.syvivio.apps;

import android.widget.Toast;

final class Audioplayer_1617029180_129073d0bd$19 implements Runnable
{
	final Audioplayer_1617029180_129073d0bd owner;
	Audioplayer_1617029180_129073d0bd$19(Audioplayer_1617029180_129073d0bd owner_){owner=owner_;}

	@Override
	public final void run()
	{
		// Dialog 3 is removed and a long toast is shown. No info dialog opens.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
	}
}
