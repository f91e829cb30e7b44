package com.syvivio.apps;

// Shows the status dialog without track information
final class Audioplayer_1617023038_34dc18225c$18 implements Runnable {
	final Audioplayer_1617023038_34dc18225c outer;
	final AudioItem val$audioItem;
	
	Audioplayer_1617023038_34dc18225c$18(Audioplayer_1617023038_34dc18225c activity, AudioItem audioItem) {
		outer = activity;
		val$audioItem = audioItem;

	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1617023038_34dc18225c.access$5300(outer);
		Audioplayer_1617023038_34dc18225c.access$5500(outer);
		// Just show the status dialog with no track information if
		// none was provided...
		outer.statusTitle = val$audioItem.title;
		outer.statusArtist = "";
		outer.statusAlbum = "";
		outer.statusGenre = "";
		outer.statusComment = "";
		outer.statusLocation = val$audioItem.location;
		Audioplayer_1617023038_34dc18225c.access$5100(outer);
		outer.showStatusInfo = true;
		// showStatusInfo must be set before dialog 2 is shown.
		outer.showDialog(2);		
	}
}
