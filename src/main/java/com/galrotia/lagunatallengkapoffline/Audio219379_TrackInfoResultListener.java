/*
 * Takes one MetadataTask's outcome for the bound item. Any metadata goes to showTrackInfo together
 * with that item.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219379_TrackInfoResultListener implements MetadataTask.DownloadListener {
    
    final Audio219379 outer;
    final AudioItem item;
    
    Audio219379_TrackInfoResultListener(Audio219379 outer, AudioItem item) {
        
        this.outer = outer;
        this.item = item;
        
    }
    
    @Override
    public final void onMetadata(StreamMetadata meta) {
        outer.showTrackInfo(item, meta);
    }
    
    @Override
    public final void onError(String html, int responseCode) {
        // Only codes -3 and -1 record the URL. Any other code leaves lastBadHtml as it was.
        if (responseCode == -3 || responseCode == -1) {
            // The item's uri is stored, not the html argument, so the received text itself is not
            // kept.
            outer.lastBadHtml = item.uri;
        }
    }
    
}
