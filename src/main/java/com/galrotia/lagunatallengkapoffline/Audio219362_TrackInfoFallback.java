/*
 * Runnable bound to one screen and one item. Running it clears the pending lookup state, infoTask
 * and pendingInfoItem, and resets the info scroll to the top before dialog 2 opens.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Shows dialog 2 with only the item's title and description, without any lookup result.
 */
final class Audio219362_TrackInfoFallback implements Runnable {
	
	final Audio219362 audio;
    final AudioItem item;
	
	Audio219362_TrackInfoFallback(final Audio219362 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingInfoItem = null;
		audio.trackTitle = item.title;
		// Blanked so that tags from an earlier track do not carry over.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
};
