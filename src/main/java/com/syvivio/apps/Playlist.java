/*
 * Keeps a playlist's id, title, string metadata and tracks, and moves it between memory and
 * app-private files through Java serialization. PlaylistLoader reads or writes one file and
 * exposes started, running, cancelled and failed flags that another thread can poll.
 * PlaylistExpander collects AudioItem tracks from parallel arrays, and build() copies the result
 * into a plain Playlist. Both helpers set started and running before their work and clear running
 * afterwards, so isPending() turns false on the first call.
 */
package com.syvivio.apps;

import android.content.Context;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// Audio Player application
// A named list of tracks with the metadata that the playlist managers carry over when they expand it
public class Playlist implements Serializable
{
	/**
	 * Fixed so that files written earlier still deserialize; a file whose class does not match
	 * fails load() with an InvalidClassException, an ObjectStreamException, which hasFailed() then
	 * reports.
	 */
	private static final long serialVersionUID = 1L;

	String id;
	String title;
	String category, author, description, artwork, created, modified, version, status, mode, source,
			options, folder, trackType, language, playOptions, artworkPath, creator, info, annotation,
			image, url, shortDescription, timestamp;
	/**
	 * Final and filled only through add calls; the copy constructor adds the same AudioItem
	 * references, so a copy shares its items with its source.
	 */
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist() {}

	/**
	 * Copies every field one by one; build() relies on it so that its result is of class Playlist
	 * rather than the expander that collected the tracks.
	 */
	private Playlist(Playlist from)
	{
		id = from.id; title = from.title; category = from.category; author = from.author;
		description = from.description; artwork = from.artwork; created = from.created;
		modified = from.modified; version = from.version; status = from.status; mode = from.mode;
		source = from.source; options = from.options; folder = from.folder; trackType = from.trackType;
		language = from.language; playOptions = from.playOptions; artworkPath = from.artworkPath;
		creator = from.creator; info = from.info; annotation = from.annotation; image = from.image;
		url = from.url; shortDescription = from.shortDescription; timestamp = from.timestamp;
		tracks.addAll(from.tracks);
	}

	/**
	 * Reads a playlist from, or writes one to, a file in the app's private files. A cancel set
	 * from another thread makes a read in progress drop what it read.
	 */
	static class PlaylistLoader
	{
		enum LoaderCancelMode { NONE, CANCEL }

		/**
		 * Volatile so that a cancel set on another thread is seen at load's checks; nothing in
		 * this class resets it, so a cancelled loader stays cancelled.
		 */
		volatile LoaderCancelMode cancelMode = LoaderCancelMode.NONE;
		// When the file read was last saved, in milliseconds since the epoch
		long timestamp;

		private Playlist playlist;
		/**
		 * started becomes true once load or save is called; running stays true until that call
		 * returns or throws.
		 */
		private volatile boolean started, running;

		PlaylistLoader() {}

		PlaylistLoader(Playlist playlist) { this.playlist = playlist; }

		/** A missing file throws FileNotFoundException; a file that holds no playlist fails. */
		void load(Context context, String filename) throws IOException
		{
			started = running = true;
			// Cleared first so that a missing file, junk content or a cancel leaves null, and
			// hasFailed() reflects this run rather than an earlier one.
			playlist = null;
			try (InputStream in = context.openFileInput(filename))
			{
				// Read only after the open succeeded, so it is set only for a file that exists.
				timestamp = context.getFileStreamPath(filename).lastModified();
				// Cancel is checked both before and after the blocking readObject; a cancel that
				// arrives during the read discards the result.
				if (!isCancelled())
				{
					Object read = new ObjectInputStream(in).readObject();
					// Any other serialized object, or a null written by save, leaves playlist
					// null, so hasFailed() is true.
					if ((read instanceof Playlist) && !isCancelled())
						playlist = (Playlist)read;
				}
			}
			catch (ClassNotFoundException | ObjectStreamException | EOFException e)
			{
				// Not a playlist file: hasFailed() reports it
			}
			finally
			{
				// Runs even when openFileInput throws FileNotFoundException, so isRunning() cannot
				// stay true after a missing file.
				running = false;
			}
		}

		void save(Context context, String filename) throws IOException
		{
			started = running = true;
			try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
			{
				// Writes the playlist given to the constructor, or the one from the last load; on
				// a loader built with no playlist and never loaded this writes null.
				out.writeObject(playlist);
			}
			finally
			{
				running = false;
			}
		}

		/**
		 * Returns the loaded playlist, or null; the context is not used.
		 */
		Playlist createPlaylist(Context context) { return playlist; }

		/**
		 * A cancelled load is never reported as failed, even though its playlist is null.
		 */
		boolean hasFailed() { return (playlist == null) && !isCancelled(); }

		boolean isCancelled() { return (cancelMode == LoaderCancelMode.CANCEL); }

		boolean isRunning() { return running; }

		boolean isPending() { return !started; }
	}

	/**
	 * Builds a new playlist with the source's id, title and the metadata set on it, and one track
	 * for each entry of the string arrays. cancel() stops it between tracks.
	 */
	static class PlaylistExpander extends Playlist
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Volatile so that cancel() called from another thread stops the addTracks loop at its
		 * next check.
		 */
		private volatile boolean started, running, cancelled;

		PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * files sets the count; titles, descriptions and trackTypes must be at least as long, or
		 * the loop throws ArrayIndexOutOfBoundsException. Tracks are appended to any already
		 * added, and the method returns this so that build() can be chained.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			started = running = true;
			for (int i = 0; (i < files.length) && !cancelled; i++)
				tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
			running = false;
			return this;
		}

		/** The expanded playlist, or null once cancelled. */
		Playlist build() { return cancelled ? null : new Playlist(this); }

		void cancel() { cancelled = true; }

		boolean isCancelled() { return cancelled; }

		boolean isRunning() { return running; }

		boolean isPending() { return !started; }
	}
}
