package com.syvivio.apps;

import android.widget.Toast;

/**
 * Failure path: the info fields and trackInfoLoaded are left unchanged.
 */
final class Audioplayer_1617029260_5f2cd18fcc$19 implements Runnable
{
    Audioplayer_1617029260_5f2cd18fcc$19(Audioplayer_1617029260_5f2cd18fcc tmp)
    {
        outer = tmp;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1617029260_5f2cd18fcc outer;
}
