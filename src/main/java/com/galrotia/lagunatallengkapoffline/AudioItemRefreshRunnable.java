package com.galrotia.lagunatallengkapoffline;

final class AudioItemRefreshRunnable implements Runnable {
	final AudioItem item;
	final Audio219375 owner;

	AudioItemRefreshRunnable(Audio219375 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows only the title and description, and blanks the other fields so values from an earlier track
	 * don't remain.
	 */
	@Override
	public void run() {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoScrollY = 0;
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
