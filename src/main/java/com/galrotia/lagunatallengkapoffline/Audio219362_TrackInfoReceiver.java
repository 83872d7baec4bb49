/*
 * Callback bound to one screen and one item, called when a TrackInfo lookup finishes. It clears
 * infoTask and later pendingInfoItem, takes title and description from the item, and takes the
 * other tags from the result.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Fills the track-info fields from a lookup result and replaces dialog 3 with dialog 2.
 */
final class Audio219362_TrackInfoReceiver implements TrackInfoCallback {
	
	final Audio219362 audio;
    final AudioItem item;
	
	Audio219362_TrackInfoReceiver(final Audio219362 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (ti != null) {
			audio.trackArtist = ti.artist;
			audio.trackAlbum = ti.album;
			audio.trackYear = ti.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		// Set before showDialog(2), with the scroll reset to 0, so the dialog opens at the top for
		// this item.
		audio.showingTrackInfo = true;
		audio.pendingInfoItem = null;
		audio.showDialog(2);
	}
};
