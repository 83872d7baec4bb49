/*
 * Receives the outcome of a MetadataTask for one item. Metadata goes to showTrackInfo together
 * with the bound item, and only errors -3 and -1 store the received text in lastBadHtml.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Download listener bound to one item; metadata goes to the owning screen together with that item.
 */
final class Audio219362_TrackInfoResultListener implements MetadataTask.DownloadListener {
	
	final Audio219362 audio;
    final AudioItem item;
	
	Audio219362_TrackInfoResultListener(final Audio219362 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final StreamMetadata sm) {
		// The item bound at construction goes along, tying the result to the item this listener
		// was made for.
		audio.showTrackInfo(item, sm);
	}

	@Override
	public final void onError(final String html, final int code) {
		// Only these error codes keep the received text.
		switch (code) {
		case -3 : 
		case -1 : 
			// Overwrites any earlier text; other codes leave lastBadHtml unchanged.
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
};
