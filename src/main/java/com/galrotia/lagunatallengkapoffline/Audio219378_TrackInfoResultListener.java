/*
 * Takes one MetadataTask's outcome for the bound item. Errors never reach the display path here;
 * only the text for codes -3 and -1 is kept in lastBadHtml.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Download listener bound to one audio item. Metadata is shown for that item through
 * showTrackInfoAsync.
 */
final class Audio219378_TrackInfoResultListener implements MetadataTask.DownloadListener {

	final Audio219378 this$0;
	final AudioItem val$audioItem;

	Audio219378_TrackInfoResultListener(Audio219378 paramAudio219378, AudioItem paramAudioItem) {
		this$0 = paramAudio219378;
		val$audioItem = paramAudioItem;
	}

	@Override
	public final void onMetadata(StreamMetadata sMetadata) {

		// The item captured at construction is handed on with the result.
		this$0.showTrackInfoAsync(val$audioItem, sMetadata);
	}

	@Override
	public final void onError(String aUrl, int aError) {

		// Only error codes -3 and -1 remember the URL.
		switch (aError) {
			
		case -3 :
		case -1 :
		{
			this$0.lastBadHtml = aUrl;
			break;
		}
			
		default :
		
			break;
		}
	}
}
