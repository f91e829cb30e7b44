/*
 * Opens a media source with MediaMetadataRetriever, copies five text tags into immutable fields,
 * and releases the retriever on every path. read() is the only way to get an instance, and it
 * returns null rather than an object whose tags are all null.
 */
package com.syvivio.apps;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Audio Player application
// The tags of a track, as MediaMetadataRetriever reads them
final class TrackInfo
{
	final String title, artist, album, genre, year;

	private TrackInfo(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/** Reads the tags of a local file or an http(s) URL; null when it has none or cannot be read. Blocks. */
	static TrackInfo read(String location)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// URLs go through the overload that takes request headers, passed here as an empty
			// map; plain paths use the single-argument overload.
			if (TrackLookup.isUrl(location))
				retriever.setDataSource(location, new HashMap<String, String>());
			else
				retriever.setDataSource(location);
			TrackInfo info = new TrackInfo(retriever);
			boolean tagged = (info.title != null) || (info.artist != null) || (info.album != null)
					|| (info.genre != null) || (info.year != null);
			// A single non-null tag, for example only the year, is enough to return the object.
			return tagged ? info : null;
		}
		catch (RuntimeException e)
		{
			// setDataSource throws an unchecked exception for a source it cannot open, and that
			// lands here.
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// Nothing was left open
			}
		}
	}
}
