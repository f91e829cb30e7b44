package com.syvivio.apps;

import android.content.DialogInterface;

/**
 * Forwards item-loading results for the item captured at construction.
 */
final class Audioplayer_1617029260_5f2cd18fcc$16 implements TrackLookup.LoadCallback
{
    Audioplayer_1617029260_5f2cd18fcc$16(Audioplayer_1617029260_5f2cd18fcc tmp, AudioItem hi)
    {
        outer = tmp;
        item = hi;
    }

    @Override
    public final void onError(String message, int dialogButton)
    {
        // Messages from any other button, such as the negative one, are ignored.
        if (dialogButton == DialogInterface.BUTTON_NEUTRAL || dialogButton == DialogInterface.BUTTON_POSITIVE)
        {
            outer.statusMessage = message;
        }
    }

    @Override
    public final void onResult(LoadResult result)
    {
        outer.onItemLoaderResult(item, result);
    }

    final Audioplayer_1617029260_5f2cd18fcc outer;
    final AudioItem item;
}
