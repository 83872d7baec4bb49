/*
 * Passes the outcome of a MetadataTask download back to the Audio220820 screen for the AudioItem
 * it was made for. Stream metadata goes to showTrackInfo with that item, and an error may leave
 * its HTML in lastBadHtml.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio220820_TrackInfoResultListener implements MetadataTask.DownloadListener {
    Audio220820_TrackInfoResultListener(
    Audio220820 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        activity.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String html, int response) {
        // Only response codes -1 and -3 keep the HTML. Every other code is dropped.
        if (response == -1 || response == -3)
            activity.lastBadHtml = html;
    }
    
    private final Audio220820 activity;
    private final AudioItem item;
}
