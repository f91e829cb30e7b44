package com.syvivio.apps;

/**
 * This forwards a loaded item to owner.HandleContentItemClicked_2.
 */
final class Audioplayer_1617029180_129073d0bd$16 implements TrackLookup.LoadCallback
{
	final Audioplayer_1617029180_129073d0bd owner;
	final AudioItem item;Audioplayer_1617029180_129073d0bd$16(Audioplayer_1617029180_129073d0bd owner_,AudioItem item_){owner=owner_;item=item_;}

	// Item has been loaded
	@Override
	public final void onResult(LoadResult result)
	{
		owner.HandleContentItemClicked_2(item, result);
	}

	// Item has not been loaded
	@Override
	public final void onError(String message, int status)
	{
		// Only statuses -3 and -1 store the message in lastErrorMessage. Other errors are dropped.
		if ((status == -3)
				|| (status == -1))
		{
			owner.lastErrorMessage = message;
		}
	}
}
