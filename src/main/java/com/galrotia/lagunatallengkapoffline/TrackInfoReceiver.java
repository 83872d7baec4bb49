/*
 * TrackInfoCallback that closes the progress dialog, clears the pending request on Audio219364,
 * fills the track-info fields from the result and the item, and opens the track-info dialog.
 */
package com.galrotia.lagunatallengkapoffline;

final class TrackInfoReceiver
implements TrackInfoCallback {

    final Audio219364 activity;
	final AudioItem item;

	TrackInfoReceiver(Audio219364 audio219364, AudioItem audioitem) {
	    activity = audio219364;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
	    activity.removeDialog(Audio219364.DIALOG_GETTING_TRACK_INFO);
	    activity.currentTask = null;
	    activity.pendingTrackItem = null;
	    activity.trackInfoTitle = item.title;
	    // A null result still opens the dialog, with artist, album and year left empty.
	    if(trackinfo != null) {
	        activity.trackInfoArtist = trackinfo.artist;
	        activity.trackInfoAlbum = trackinfo.album;
	        activity.trackInfoYear = trackinfo.year;
	    } else {
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	    }
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.showingTrackInfo = true;
	    activity.trackInfoScrollY = 0;
	    activity.showDialog(Audio219364.DIALOG_TRACK_INFO);
	}
}
