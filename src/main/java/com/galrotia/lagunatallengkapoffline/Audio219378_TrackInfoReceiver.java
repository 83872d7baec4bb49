/*
 * Callback bound to one Audio219378 screen and item. It receives a TrackInfo lookup result and
 * fills the trackInfo fields dialog 2 shows; title and description always come from the item.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219378_TrackInfoReceiver implements TrackInfoCallback {

	final Audio219378 this$0;
	final AudioItem val$audioItem;

	Audio219378_TrackInfoReceiver(Audio219378 paramAudio219378, AudioItem paramAudioItem) {
		this$0 = paramAudio219378;
		val$audioItem = paramAudioItem;
	}

	/**
	 * Removes dialog 3 first. A null trackInfo leaves artist, album and year empty, and the
	 * shoutcast field is always cleared. Fields are set before the dialog's scroll position is
	 * reset and dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		this$0.removeDialog(3);
		// Both are cleared before any field is set, so the finished lookup no longer counts as
		// pending.
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$audioItem.title;

		if (trackInfo != null) {
			// Tags are copied as the result holds them; a null tag stays null here.
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
	}
}
