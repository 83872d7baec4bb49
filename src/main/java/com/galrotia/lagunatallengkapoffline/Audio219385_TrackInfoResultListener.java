/*
 * Receives a MetadataTask outcome for the one bound item. Metadata goes to showTrackInfo with that
 * item, and the url of some failures is kept in lastFailedUrl.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219385_TrackInfoResultListener implements MetadataTask.DownloadListener {
	final Audio219385 audio;
	final AudioItem item;

	Audio219385_TrackInfoResultListener(Audio219385 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Only codes -3 and -1 record the failing url; any other code is ignored.
		if (responseCode == -3) {
			audio.lastFailedUrl = url;
		}
		else if (responseCode == -1) {
			audio.lastFailedUrl = url;
		}
	}
}
