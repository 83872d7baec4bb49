/*
 * Callback bound to one Audio219385 screen and item. It receives a TrackInfo lookup result, clears
 * metadataTask and pendingTrackItem, and fills the trackInfo fields dialog 2 shows.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219385_TrackInfoReceiver implements TrackInfoCallback {
	final Audio219385 audio;
	final AudioItem item;

	Audio219385_TrackInfoReceiver(Audio219385 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 shows the info. A null trackInfo blanks artist,
		// album and year so no earlier values remain.
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Emptied on every call; title and description always come from the item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		// The scroll is reset to 0 so the dialog opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}
}
