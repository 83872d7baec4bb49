/*
 * Completes an Audio219406 track info lookup. It clears the pending task and item, fills the info
 * fields from the captured item and the TrackInfo, and opens dialog 2 at the top.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219406_TrackInfoReceiver implements TrackInfoCallback {
	final AudioItem item;
	final Audio219406 audio;

	Audio219406_TrackInfoReceiver(Audio219406 audio,
	    AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.infoTitle = item.title;
		// A null trackInfo blanks artist, album and year so values from an earlier item do not
		// remain.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";			
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
