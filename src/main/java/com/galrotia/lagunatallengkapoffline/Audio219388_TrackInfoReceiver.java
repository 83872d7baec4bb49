/*
 * Callback bound to one Audio219388 screen and item. It is called with the TrackInfo lookup
 * result, which may be null.
 */
package com.galrotia.lagunatallengkapoffline;

    /**
     * Fills the track info fields from a lookup result, then replaces dialog 3 with dialog 2.
     */
    final class Audio219388_TrackInfoReceiver implements TrackInfoCallback {
    final Audio219388 audio;
	final AudioItem item;
    
    Audio219388_TrackInfoReceiver(Audio219388 audio, final AudioItem item) {
    	this.audio = audio;
		this.item = item;
    }
			    @Override
			    public final void onTrackInfo(TrackInfo trackInfo) {
    	            audio.removeDialog(3);
    	            // Cleared before the fields are set, so the lookup no longer counts as
    	            // pending.
    	            audio.pendingTask = null;
    	            audio.pendingTrackItem = null;
			    	audio.trackInfoTitle = item.title;
			        // A null result clears the artist, album and year so values from an earlier
			        // track are not shown.
			        if (trackInfo != null) {
			            // Tags are copied as the result holds them; the title was already taken
			            // from the item above.
			            audio.trackInfoArtist = trackInfo.artist;
			            audio.trackInfoAlbum = trackInfo.album;
			            audio.trackInfoYear = trackInfo.year;
			        } else {
			        	audio.trackInfoArtist = "";
			            audio.trackInfoAlbum = "";
			            audio.trackInfoYear = "";
			        }   
			        // The Shoutcast field is always cleared, and the description always comes from
			        // the item.
			        audio.trackInfoShoutcast = "";
			        audio.trackInfoDescription = item.description;             	    	
    	    	    // The flag and the scroll reset both come before showDialog(2), so the dialog
    	    	    // opens at the top with this item's fields.
    	    	    audio.showingTrackInfo = true;
    	    	    audio.trackInfoScrollY = 0;
    	    	    audio.showDialog(2);
			    }
    }
