/*
 * Download listener bound to one Audio219391 and one AudioItem. Success goes to showTrackInfo with
 * that item, and a failure only touches the shared lastBadHtml field.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Reports the outcome of a metadata download for one item; on success it shows the info for that
 * item.
 */
final class Audio219391_TrackInfoResultListener implements MetadataTask.DownloadListener {

	final Audio219391 audio;

	final AudioItem item;

	Audio219391_TrackInfoResultListener(Audio219391 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onDownloadError(String result, int error) {
		// Only these two error codes keep the result
		switch (error) {
		case -3:
		case -1:
			// Any other code leaves the previous lastBadHtml in place.
			audio.lastBadHtml = result;
			break;
		// Example: an error of 0 lands here and changes nothing, while -1 or -3 overwrites
		// lastBadHtml with result.
		default:
			break;
		}
	}

}
