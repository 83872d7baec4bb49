/*
 * Listener for a MetadataTask download on Audio219407. onMetadata calls showTrackInfo with the
 * captured item, and onError may store the failure response in lastBadHtml.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Bound to one item, so the metadata is shown against the item it was requested for.
 */
final class Audio219407_TrackInfoResultListener implements MetadataTask.DownloadListener {
    final Audio219407 outer;
    final AudioItem item;
    
    Audio219407_TrackInfoResultListener(final Audio219407 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        this.outer.showTrackInfo(this.item, streamMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // the response is kept only for these two failure codes
        if (errorCode != -3 && errorCode != -1) {
            // Example: errorCode 0 returns here and leaves lastBadHtml unchanged, while -1 or -3
            // continue to the assignment.
            return;
        }
        // Any other code leaves the previously stored response in place.
        this.outer.lastBadHtml = lastBadHtml;
    }
}
