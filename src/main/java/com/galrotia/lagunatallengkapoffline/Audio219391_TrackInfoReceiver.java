/*
 * Callback for a finished Audio219391 track info lookup. It writes the captured item's title and
 * description, plus the TrackInfo's artist, album and year, into the outer object's fields. It
 * then refreshes the views and opens dialog 2.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219391_TrackInfoReceiver implements TrackInfoCallback {

	final Audio219391 audio;

	final AudioItem item;

	Audio219391_TrackInfoReceiver(Audio219391 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);

		audio.clearTrackInfo();
		audio.trackTitle = item.title;
		// A null info blanks these fields instead of leaving the previous track's values.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Called after every field is set, just before the dialog opens.
		audio.stopBlinkingText();
		audio.showDialog(2);
	}

}
