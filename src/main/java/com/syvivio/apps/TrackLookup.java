/*
 * Each lookup owns one thread, started by start(). run() only checks that the track can be
 * reached: a local file is opened and closed, and a URL gets one request for its status code, with
 * no audio read. The volatile cancelled flag is checked only after that check finishes, so a
 * cancel does not cut a slow connection short.
 */
package com.syvivio.apps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

// Audio Player application
// Opens an audio item's location (a local file or an http(s) URL) on a worker thread, reports a
// failure through onError, and ends with onResult: the opened track, or null after a failure; a
// cancelled lookup ends with onError(-2) instead
final class TrackLookup implements Runnable
{
	interface LoadCallback
	{
		void onResult(LoadResult result);

		void onError(String message, int code);
	}

	static final int NOT_FOUND = -1;
	static final int CANCELLED = -2;
	static final int UNREADABLE = -3;

	// Live streams carry no tags
	static final String TRACK_TYPE_STREAM = "stream";

	final AudioItem item;
	final LoadCallback callback;
	private volatile boolean cancelled;

	TrackLookup(AudioItem item, LoadCallback callback)
	{
		this.item = item;
		this.callback = callback;
	}

	static boolean isUrl(String location)
	{
		return location.startsWith("http://") || location.startsWith("https://");
	}

	TrackLookup start()
	{
		new Thread(this, "TrackLookup").start();
		return this;
	}

	void cancel() { cancelled = true; }

	@Override public void run()
	{
		LoadResult result = null;
		try
		{
			if (isUrl(item.location))
				openUrl();
			else
				openFile();
			// Tags are looked for unless trackType equals "stream"; a null trackType counts as not
			// a stream.
			result = new LoadResult(item.location, !TRACK_TYPE_STREAM.equals(item.trackType));
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException because FileNotFoundException is a subclass of it; a
			// missing file, a 404 or a 410 arrives here.
			callback.onError(e.getMessage(), NOT_FOUND);
		}
		catch (IOException e)
		{
			callback.onError(e.getMessage(), UNREADABLE);
		}
		// Checked after the work, so a failure already reported is followed by the CANCELLED
		// error, and onResult is skipped.
		if (cancelled)
		{
			// Given up by the screen: nothing follows
			callback.onError(item.location, CANCELLED);
			return;
		}
		// result is still null here after either caught failure.
		callback.onResult(result);
	}

	private void openFile() throws IOException
	{
		// exists() separates a missing file from one that exists but cannot be opened; the catch
		// below turns the second case into UNREADABLE.
		if (!new File(item.location).exists())
			throw new FileNotFoundException(item.location);
		try
		{
			new FileInputStream(item.location).close();
		}
		catch (FileNotFoundException e)
		{
			// It is there but cannot be read
			throw new IOException(e.getMessage(), e);
		}
	}

	private void openUrl() throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(item.location).openConnection();
		try
		{
			int code = connection.getResponseCode();
			// 404 and 410 become NOT_FOUND, every other status of 400 or above becomes UNREADABLE,
			// and anything below 400 passes.
			if ((code == HttpURLConnection.HTTP_NOT_FOUND) || (code == HttpURLConnection.HTTP_GONE))
				throw new FileNotFoundException(item.location);
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
				throw new IOException(item.location + ": HTTP " + code);
		}
		finally
		{
			// getResponseCode can throw an IOException for a host it cannot reach; the finally
			// still disconnects.
			connection.disconnect();
		}
	}
}
