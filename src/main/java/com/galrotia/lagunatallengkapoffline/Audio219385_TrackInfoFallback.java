/*
 * Runnable bound to one Audio219385 screen and item that opens dialog 2 with only the item's title
 * and description.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219385_TrackInfoFallback implements Runnable {
	final Audio219385 audio;
	final AudioItem item;

	Audio219385_TrackInfoFallback(Audio219385 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void run() {
		// Same steps as onTrackInfo with no track info.
		audio.removeDialog(3);
		// metadataTask and pendingTrackItem are cleared, so no lookup is left pending when the
		// dialog opens.
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
