/*
 * Links a MetadataTask download for one AudioItem to Audio219402. onMetadata never touches dialogs
 * itself, and onError changes nothing but lastBadHtml.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Hands the fetched metadata and the captured item to Audio219402.showTrackInfoDialog.
 */
final class Audio219402_TrackInfoResultListener implements MetadataTask.DownloadListener {      
	final Audio219402 this$0;        
	final AudioItem val$item;

	Audio219402_TrackInfoResultListener(Audio219402 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.this$0.showTrackInfoDialog(this.val$item, metadata);
	}

	@Override
	public final void onError(String response, int code) {
		// Only codes -3 and -1 keep the response in lastBadHtml. All other codes are ignored.
		if(code == -3 || code == -1) {
			this.this$0.lastBadHtml = response;
		}

	}
}
