/*
 * A single-method interface the info tasks call when their lookup finishes.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Takes the tags AssetInfoTask or StreamInfoTask read, on the main thread; null when they could
 * not be read.
 */
interface TrackInfoCallback {

	void onTrackInfo(TrackInfo info);
}
