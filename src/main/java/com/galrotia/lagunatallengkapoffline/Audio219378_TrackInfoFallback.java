/*
 * Runnable bound to one Audio219378 screen and item that opens dialog 2 from the item alone.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219378_TrackInfoFallback implements Runnable {
	
	final Audio219378 this$0;
	final AudioItem val$audioItem;

	Audio219378_TrackInfoFallback(Audio219378 paramAudio219378, AudioItem paramAudioItem) {
		this$0 = paramAudio219378;
		val$audioItem = paramAudioItem;
	}

	/**
	 * Fallback with no track data: the title and description come from the item, and the other
	 * fields are empty. Unlike the callback, it resets the dialog's scroll position before setting
	 * the fields.
	 */
	@Override
	public final void run() {
		
		this$0.removeDialog(3);
		// Cleared so that no lookup task or item is left pending once the dialog opens.
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		// Set before showDialog(2), so the flag is already true when the dialog is built.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
