/*
 * Links a metadata download for one AudioItem back to Audio219388. On success, onMetadata hands
 * that item and its StreamMetadata to showTrackInfo. On failure, onError may store the returned
 * HTML in the shared lastBadHtml field.
 */
package com.galrotia.lagunatallengkapoffline;

 /**
  * Forwards metadata to the activity. On failure it keeps the HTML only for status codes -3 and
  * -1.
  */
 final class Audio219388_TrackInfoResultListener implements MetadataTask.DownloadListener {
    final Audio219388 audio;
	/**
	 * Captured at construction, so each callback reports against the item this listener was built
	 * for.
	 */
	final AudioItem item;
    
    Audio219388_TrackInfoResultListener(Audio219388 audio, final AudioItem item) {
    	this.audio = audio;
		this.item = item;
    }
        		@Override                              
			    public final void onMetadata(StreamMetadata md) {   
			    	audio.showTrackInfo(item, md);
			    }

			    @Override
			    public final void onError(final String html, final int statusCode) {
			    	// Any other status code leaves lastBadHtml unchanged.
			    	switch (statusCode) {
			    		case -3 :
			    		case -1 :
			    		     audio.lastBadHtml = html;
			    		     break;
			    	}
			    }
    }
