package com.galrotia.lagunatallengkapoffline;

/**
 * Fills the track-info fields from a lookup result and replaces dialog 3 with dialog 2.
 */
final class Audio219362$17 implements TrackInfoCallback {
	
	final Audio219362 audio;
    final AudioItem item;
	
	Audio219362$17(final Audio219362 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		audio.removeDialog(3);
		audio.removeTrackInfoFetcher();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.buildTrackInfoMessage();
		audio.showingTrackInfo = true;
		audio.removeTrackInfoFetchedAt();
		audio.showDialog(2);
	}
};
