package com.galrotia.lagunatallengkapoffline;

final class AudioItemRefreshRunnable implements Runnable {
	final AudioItem item;
	final Audio219375 owner;

	AudioItemRefreshRunnable(Audio219375 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows only the title and file, and blanks the other fields so values from an earlier track
	 * don't remain.
	 */
	@Override
	public void run() {
		this.owner.removeDialog(3);
		this.owner.cancelTrackInfoLookup();
		this.owner.prepareInfoDialog();
		this.owner.infoTitle = item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoComment = "";
		this.owner.infoExtra = "";
		this.owner.infoFile = item.file;
		this.owner.updateTrackInfo();
		this.owner.trackInfoShown = true;
		this.owner.showDialog(2);
	}
}
