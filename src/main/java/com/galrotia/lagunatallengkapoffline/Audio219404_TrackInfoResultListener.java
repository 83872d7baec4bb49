/*
 * Links one AudioItem's MetadataTask download to Audio219404. onMetadata passes the item and
 * result to showTrackInfo, and onError only writes lastBadHtml.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Codes -3 and -1 keep the returned HTML in lastBadHtml; other error codes are ignored.
 */
final class Audio219404_TrackInfoResultListener implements MetadataTask.DownloadListener {
    final Audio219404 audio;
    final AudioItem item;

    Audio219404_TrackInfoResultListener(Audio219404 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            audio.lastBadHtml = html;
            return;
        }

        // Reached for every other code, leaving lastBadHtml as it was.
        return;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // Uses the item captured at construction, not one read from the outer object.
        audio.showTrackInfo(item, streamMetadata);
    }
}
