package com.syvivio.apps;

final class Audioplayer_1617029180_129073d0bd$17 implements InfoCallback
{
	final Audioplayer_1617029180_129073d0bd owner;
	final AudioItem item;Audioplayer_1617029180_129073d0bd$17(Audioplayer_1617029180_129073d0bd owner_,AudioItem item_){owner=owner_;item=item_;}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.SetCurrentChoiceList();

		owner.infoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier item are not
		// shown.
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.SetTitle();

		owner.infoAvailable = true;
		owner.Logbrd2Scr();
		owner.showDialog(2);
	}
}
