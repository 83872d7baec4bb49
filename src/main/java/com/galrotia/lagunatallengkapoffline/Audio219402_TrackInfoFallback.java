/*
 * Opens Audio219402's track info dialog for one captured item when no data was fetched. It writes
 * straight into the outer object's shared trackInfo fields before showDialog(2) runs.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Same as Audio219402_TrackInfoReceiver but with no track info: everything except title and description is
 * blanked before dialog 2 opens.
 */
final class Audio219402_TrackInfoFallback implements Runnable {           
	final Audio219402 this$0;      
	final AudioItem val$item;

	Audio219402_TrackInfoFallback(Audio219402 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// pendingTask and pendingTrackItem are nulled first, the same bookkeeping the receiver
		// does when a lookup ends.
		this.this$0.pendingTask = null;
		this.this$0.pendingTrackItem = null;
		// Here the scroll is reset before showingTrackInfo is set, unlike in Audio219402_TrackInfoReceiver.
		this.this$0.trackInfoScrollY = 0;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
