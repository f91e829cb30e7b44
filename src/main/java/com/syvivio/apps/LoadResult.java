/*
 * Passed to a lookup's onResult; showLookupResult reads location only when hasTags is true.
 */
package com.syvivio.apps;

// Audio Player application
// A track that a TrackLookup opened, and whether it carries tags to read
final class LoadResult
{
	final String location;
	final boolean hasTags;

	LoadResult(String location, boolean hasTags)
	{
		this.location = location;
		this.hasTags = hasTags;
	}
}
