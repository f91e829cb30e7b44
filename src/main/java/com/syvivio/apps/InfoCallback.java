/*
 * Implemented by each player screen's TrackInfoCallback and invoked by showLookupResult through
 * runOnUiThread.
 */
package com.syvivio.apps;

// Audio Player application
// Receives a track's tags on the main thread (null when the track has none)
interface InfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
