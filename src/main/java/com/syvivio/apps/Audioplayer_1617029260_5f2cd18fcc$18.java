package com.syvivio.apps;

/**
 * Shows the track dialog with only title and description, without artist, album or year.
 */
final class Audioplayer_1617029260_5f2cd18fcc$18 implements Runnable
{
    final Audioplayer_1617029260_5f2cd18fcc outer;
    final AudioItem item;

    Audioplayer_1617029260_5f2cd18fcc$18(Audioplayer_1617029260_5f2cd18fcc tmp, AudioItem hi)
    {
        outer = tmp;
        item = hi;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.removeCurrentAlert();
        // Unlike $17, refresh runs before the fields and trackInfoLoaded are set.
        outer.refresh();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.showCurrentTrackInfo();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
