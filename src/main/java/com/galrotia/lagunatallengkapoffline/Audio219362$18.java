package com.galrotia.lagunatallengkapoffline;

/**
 * Shows dialog 2 with only the item's title and description, without any lookup result.
 */
final class Audio219362$18 implements Runnable {
	
	final Audio219362 audio;
    final AudioItem item;
	
	Audio219362$18(final Audio219362 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.removeTrackInfoFetcher();
		audio.removeTrackInfoFetchedAt();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.buildTrackInfoMessage();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
};
