/*
 * Passes the outcome of a MetadataTask download for one AudioItem to its Audio219376 owner.
 * Metadata goes to showTrackInfo, an error with status -3 or -1 records the failing URL in
 * lastBadUrl, and any other error is ignored.
 */
package com.galrotia.lagunatallengkapoffline;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {
    private final AudioItem item;
    private final Audio219376 owner;

    TrackInfoDownloadListener(Audio219376 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String errorUrl, int errorStatus) {
        if (errorStatus == -3 || errorStatus == -1) {
            owner.lastBadUrl = errorUrl;
        }
    }
}
