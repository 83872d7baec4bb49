/*
 * Fills the owner's track-info fields for one AudioItem when the track info arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from the info, or are blank when the info is null.
 */
package com.galrotia.lagunatallengkapoffline;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio219375 owner;

	AudioItemTrackInfoCallback(Audio219375 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		// Clearing the task and the pending item marks the request as finished, before the dialog
		// is shown.
		this.owner.infoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoScrollY = 0;
		this.owner.showDialog(2);
	}
}
