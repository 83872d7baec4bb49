/*
 * Listener for one AudioItem's MetadataTask download on Audio219403. Success calls showTrackInfo
 * with that item and the metadata; failure may overwrite lastBadHtml.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Forwards a finished metadata download for one item to the activity and keeps only some status
 * HTML.
 */
final class Audio219403_TrackInfoResultListener implements MetadataTask.DownloadListener {

    final Audio219403 audio;
    final AudioItem item;

    Audio219403_TrackInfoResultListener(Audio219403 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int status) {
        // Only these two status codes keep the received HTML.
        switch (status) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
}
