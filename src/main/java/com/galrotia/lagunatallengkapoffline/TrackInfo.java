/*
 * Copies four tags out of a MediaMetadataRetriever into plain fields, so the retriever can be
 * released right after the constructor; its data source must be set before.
 */
package com.galrotia.lagunatallengkapoffline;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; a tag the file lacks is null.
 */
final class TrackInfo {

	String title;
	String artist;
	String album;
	String year;

	// Reads the tags of the retriever's data source.
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
