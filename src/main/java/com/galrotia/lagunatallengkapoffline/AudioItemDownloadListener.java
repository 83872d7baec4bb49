package com.galrotia.lagunatallengkapoffline;

/**
 * Forwards completed downloads to the owner.
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener {
	final Audio219375 owner;
	final AudioItem item;

	AudioItemDownloadListener(Audio219375 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onDownloadComplete(DownloadResult result) {
		this.owner.onDownloadFinished(this.item, result);
	}

	@Override
	public void onDownloadError(String filename, int error) {
		// Only errors -3 and -1 record the filename on the owner. Other codes are ignored.
		if (error == -3 || error == -1) {
			this.owner.failedFilename = filename;
		}
	}
}
