package com.galrotia.lagunatallengkapoffline;

	/**
	 * Shows metadata for the one item it was built with; errors other than -3 and -1 are dropped.
	 */
	final class TrackInfoMetadataListener implements MetadataTask.DownloadListener
	{
		TrackInfoMetadataListener(Audio219366 activity, AudioItem audioItem) {
			owner = activity;
			item = audioItem;
		}

		private final Audio219366 owner;
		private final AudioItem item;

		@Override
		public final void onMetadata(StreamMetadata metadata) {
			owner.showTrackInfo(item, metadata);
		}

		@Override
		public final void onError(String html, int code) {
			// only the error codes -3 and -1 keep the html as the last error
			if (code == -3
					|| code == -1) {
				owner.lastErrorHtml = html;
			}
		}
	}
