package com.syvivio.apps;

final class Audioplayer_1617029260_5f2cd18fcc$17 implements InfoCallback
{
    Audioplayer_1617029260_5f2cd18fcc$17(Audioplayer_1617029260_5f2cd18fcc tmp, AudioItem hi)
    {
        outer = tmp;
        item = hi;
    }

    /**
     * A null info clears artist, album and year. Comment is always cleared. Dialog 3 is removed
     * before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.removeCurrentAlert();
        outer.infoTitle = item.title;
        if (info != null)
        {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.showCurrentTrackInfo();
        // Set before refresh so refresh sees the info as loaded.
        outer.trackInfoLoaded = true;
        outer.refresh();
        outer.showDialog(2);
    }

    final Audioplayer_1617029260_5f2cd18fcc outer;
    final AudioItem item;
}
