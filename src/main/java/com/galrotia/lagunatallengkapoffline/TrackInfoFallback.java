/*
 * Runnable that closes the progress dialog on an Audio219364, clears the pending request and opens
 * the track-info dialog using only the item's title and description.
 */
package com.galrotia.lagunatallengkapoffline;

final class TrackInfoFallback
implements Runnable {

    final Audio219364 activity;
	final AudioItem item;

	TrackInfoFallback(Audio219364 audio219364, AudioItem audioitem) {
	    activity = audio219364;
		item = audioitem;
	}

	@Override
	public final void run() {
	    activity.removeDialog(Audio219364.DIALOG_GETTING_TRACK_INFO);
	    activity.currentTask = null;
	    activity.pendingTrackItem = null;
	    // The scroll position is reset so the dialog opens at the top, and the artist, album, year
	    // and shoutcast fields are blanked.
	    activity.trackInfoScrollY = 0;
	    activity.trackInfoTitle = item.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.showingTrackInfo = true;
	    activity.showDialog(Audio219364.DIALOG_TRACK_INFO);
	}
}
