/*
 * Passes the result of a metadata download for one AudioItem back to its Audio219375 owner:
 * metadata goes to showTrackInfo with the item, and error codes -3 or -1 store the filename in
 * lastBadHtml.
 */
package com.galrotia.lagunatallengkapoffline;

final class AudioItemDownloadListener implements MetadataTask.DownloadListener {
	final Audio219375 owner;
	final AudioItem item;

	AudioItemDownloadListener(Audio219375 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadata(StreamMetadata result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public void onError(String filename, int error) {
		if (error == -3 || error == -1) {
			this.owner.lastBadHtml = filename;
		}
	}
}
