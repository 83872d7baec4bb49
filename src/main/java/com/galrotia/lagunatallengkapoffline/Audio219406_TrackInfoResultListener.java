/*
 * Listener for one AudioItem's MetadataTask download. A result goes to
 * Audio219406.showTrackInfoDialog with that item, and a failure can only change lastBadHtml.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219406_TrackInfoResultListener implements MetadataTask.DownloadListener {
	final AudioItem item;
	final Audio219406 audio;

	Audio219406_TrackInfoResultListener(Audio219406 audio,
	    AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * The metadata is passed to showTrackInfoDialog together with the item this listener was created for.
	 */
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfoDialog(item, metadata);
	}
	
	@Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 keep the HTML. Any other code leaves lastBadHtml as it was.
        switch (statusCode) {
        // Example: statusCode -1 sets lastBadHtml to html, while statusCode 0 matches no case and
        // does nothing.
        case -3:
        case -1:
            audio.lastBadHtml = html;
            break;
               
        }
    }
}
