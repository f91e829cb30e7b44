/*
 * Holds one playlist track as four strings fixed in the constructor and read directly through
 * package-visible final fields. Being Serializable, an item can be written along with the objects
 * that hold it.
 */
package com.syvivio.apps;

import java.io.Serializable;

// Audio Player application
// One track of a playlist: what the player screens list and look up
public class AudioItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	final String title;
	final String description;
	// A local file path or an http(s) URL
	final String location;
	// "stream" for a live stream, which carries no tags
	final String trackType;

	AudioItem(String title, String description, String location, String trackType)
	{
		this.title = title;
		this.description = description;
		this.location = location;
		this.trackType = trackType;
	}
}
