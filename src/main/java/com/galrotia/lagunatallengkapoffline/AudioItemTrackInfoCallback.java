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
		// The lookup is ended before the fields are filled, so it can't deliver again.
		this.owner.removeDialog(3);
		this.owner.cancelTrackInfoLookup();
		this.owner.infoTitle = item.title;
		if (info != null) {
			this.owner.infoArtist = info.artist;
			this.owner.infoAlbum = info.album;
			this.owner.infoComment = info.comment;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoComment = "";
		}
		this.owner.infoExtra = "";
		this.owner.infoFile = item.file;
		this.owner.updateTrackInfo();
		this.owner.trackInfoShown = true;
		this.owner.prepareInfoDialog();
		this.owner.showDialog(2);
	}
}
