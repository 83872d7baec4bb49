/*
 * Runnable bound to one Audio219388 screen and item that stands in for a lookup result.
 */
package com.galrotia.lagunatallengkapoffline;

 /**
  * Shows the track info dialog with only the title and description from the item, and every other
  * field empty.
  */
 final class Audio219388_TrackInfoFallback implements Runnable {
    final Audio219388 audio;
	final AudioItem item;
    
    Audio219388_TrackInfoFallback(Audio219388 audio, final AudioItem item) {
    	this.audio = audio;
		this.item = item;
    }
    	    		        @Override
			    	       public final void run() {
			    	    	audio.removeDialog(3);
				    		// pendingTask and pendingTrackItem are cleared, so the screen has no
				    		// lookup pending once dialog 2 opens.
				    		audio.pendingTask = null;
				    		audio.pendingTrackItem = null;
				    	    // The scroll position is reset here before showingTrackInfo becomes true.
				    	    // In Audio219388_TrackInfoReceiver it is reset after.
				    	    audio.trackInfoScrollY = 0;
				    	    audio.trackInfoTitle = item.title;
				        	// Blanked so that tags from an earlier track do not appear next to
				        	// this item's title.
				        	audio.trackInfoArtist = "";
				            audio.trackInfoAlbum = "";
				            audio.trackInfoYear = "";
				            audio.trackInfoShoutcast = "";
				            audio.trackInfoDescription = item.description;
       	    	            // Set just before showDialog(2), after every field holds this item's
       	    	            // values.
       	    	            audio.showingTrackInfo = true;
    	    	            audio.showDialog(2);                           
			    	        }
			    }
