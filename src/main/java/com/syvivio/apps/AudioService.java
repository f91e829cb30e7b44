/*
 * Keeps the latest playlist in one static volatile field that every thread sees; loading and
 * expanding both just replace it, so the last call wins.
 */
package com.syvivio.apps;

// Audio Player application
// Receives the playlists that the playlist managers load and expand, and keeps the last one
public final class AudioService
{
	static volatile Playlist playlist;

	private AudioService() {}

	static void onPlaylistLoaded(Playlist loaded) { playlist = loaded; }

	static void onPlaylistExpanded(Playlist expanded) { playlist = expanded; }
}
