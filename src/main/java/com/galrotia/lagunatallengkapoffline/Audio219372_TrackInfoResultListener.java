/*
 * Receives a MetadataTask outcome for one Audio219372 item. Metadata goes to showTrackInfo with
 * that item, and errors -3 and -1 keep the message in lastBadHtml.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219372_TrackInfoResultListener implements MetadataTask.DownloadListener {

	final Audio219372 audio;
	final AudioItem item;
	 Audio219372_TrackInfoResultListener(Audio219372 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int code)
	{
		 // Only codes -3 and -1 keep the message; any other code is ignored.
		 if(code == -3 || code == -1)
		            audio.lastBadHtml = message;
	}
}
