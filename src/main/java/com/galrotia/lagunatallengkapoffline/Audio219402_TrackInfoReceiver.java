/*
 * Finishes an Audio219402 track info lookup for the captured AudioItem. It writes the item's title
 * and description and the TrackInfo's artist, album and year into the outer object, then opens
 * dialog 2 at scroll position 0.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Fills the track-info fields from the captured item and the loaded info, then swaps dialog 3 for
 * dialog 2.
 */
final class Audio219402_TrackInfoReceiver implements TrackInfoCallback {   
	final Audio219402 this$0;       
	final AudioItem val$item;

	Audio219402_TrackInfoReceiver(Audio219402 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		// The finished task and item are dropped before the dialog opens.
		this.this$0.pendingTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null trackInfo still opens dialog 2. Artist, album and year are blanked so values from
		// an earlier item do not show.
		if(trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		// Cleared on every call, whether or not trackInfo was null.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showDialog(2);
	}
}
