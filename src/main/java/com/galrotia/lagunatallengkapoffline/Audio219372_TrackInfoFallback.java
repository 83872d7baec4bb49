/*
 * Runnable bound to one Audio219372 screen and item that shows dialog 2 without any lookup result.
 * It first clears infoTask and gettingItem, so no lookup stays pending.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219372_TrackInfoFallback
	implements Runnable
{

	final Audio219372 audio;
	final AudioItem item;
	
	Audio219372_TrackInfoFallback(Audio219372 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	 public final void run()
	{
		 audio.removeDialog(3);
		    audio.infoTask = null;
		 audio.gettingItem = null;
		    // Only the title and description come from the item, and every other field is blanked
		    // before dialog 2 is shown.
		    audio.trackInfoTitle = item.title;
		    audio.trackInfoArtist = "";
		    audio.trackInfoAlbum = "";
		    audio.trackInfoYear = "";
		    audio.trackInfoShoutcast = "";
		    audio.trackInfoDescription = item.description;
		    // Reset so dialog 2 opens scrolled to the top.
		    audio.trackInfoScrollY = 0;
		    audio.showingTrackInfo = true;
		    audio.showDialog(2);
	}
}
