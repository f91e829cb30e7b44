package com.syvivio.apps;

final class Audioplayer_1617029180_129073d0bd$18 implements Runnable
{
	final Audioplayer_1617029180_129073d0bd owner;
	final AudioItem item;Audioplayer_1617029180_129073d0bd$18(Audioplayer_1617029180_129073d0bd owner_,AudioItem item_){owner=owner_;item=item_;}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.SetCurrentChoiceList();

		owner.Logbrd2Scr();

        // Show the item info by itself
        owner.infoTitle = item.title;
        // Only the title and description are shown. The other fields are blanked so an earlier
        // item's values do not remain.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.SetTitle();

        owner.infoAvailable = true;
        owner.showDialog(2);
	}
}
