/*
 * MetadataTask listener that passes fetched StreamMetadata to the activity's showTrackInfo for its
 * item and keeps some error messages.
 */
package com.galrotia.lagunatallengkapoffline;

final class TrackInfoResultListener
implements MetadataTask.DownloadListener {

    final Audio219364 activity;
	final AudioItem item;

	TrackInfoResultListener(Audio219364 audio219364, AudioItem audioitem) {
	    activity = audio219364;
		item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata downloadresult) {
	    activity.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String s, int i) {
	    // Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored and
	    // nothing is shown.
	    switch(i) {
	    case -3: 
	    case -1: 
	        activity.lastBadHtml = s;
	        break;
	    }
	}
}
