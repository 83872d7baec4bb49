/*
 * Opens Audio219391's dialog 2 for one item using only the item's own title and description.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219391_TrackInfoFallback implements Runnable {

	final Audio219391 audio;

	final AudioItem item;

	Audio219391_TrackInfoFallback(Audio219391 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display path as the track-info callback, but with no metadata, so all the extra
		// fields are blank.
		audio.removeDialog(3);
		// The fields are assigned between clearTrackInfo and updateTrackInfoViews. All of this
		// happens before showingTrackInfo is set and showDialog(2) runs.
		audio.clearTrackInfo();
		audio.stopBlinkingText();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
