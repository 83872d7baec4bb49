/*
 * Opens Audio219406's dialog 2 for a captured AudioItem using only its title and description. The
 * pending task and item are cleared and every other info field is blanked first.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219406_TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio219406 audio;

	Audio219406_TrackInfoFallback(Audio219406 audio,
	    AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
