/*
 * Callback bound to one Audio219372 screen and item. It receives a TrackInfo lookup result, clears
 * infoTask and later gettingItem, and fills the trackInfo fields dialog 2 shows: title and
 * description from the item, and artist, album and year from the result.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219372_TrackInfoReceiver
	implements TrackInfoCallback
{
	final Audio219372 audio;
	final AudioItem item;
	
	Audio219372_TrackInfoReceiver(Audio219372 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		 // When trackInfo is null, artist, album and year are blanked so no values from an earlier
		 // track remain.
		 if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always emptied on this path, whether or not a result arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields are filled before showDialog, so the dialog opens with this item's data.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingItem = null;
		audio.showDialog(2);
	}
}
