/*
 * On success, onMetadata passes the captured item and the StreamMetadata to
 * Audio219389.showTrackInfo. On failure, onError only writes lastBadHtml, and only for type -1 or
 * -3.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Forwards download callbacks for one AudioItem to the outer Audio219389.
 */
final class Audio219389_TrackInfoResultListener implements MetadataTask.DownloadListener {

    final Audio219389 outer;
	final AudioItem item;

    Audio219389_TrackInfoResultListener(Audio219389 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata result) {
        outer.showTrackInfo(this.item, result);
   }

    // Keep the html only for result types -1 and -3.
    @Override
    public final void onError(String html, int type) {
    
        // Other types leave lastBadHtml unchanged, so it keeps the html of the latest -1 or -3
        // result.
        if(type == -1 || type == -3)
            outer.lastBadHtml = html;
        
        // Every type returns here; nothing in this method closes a dialog or reports the error.
        return;
   }
   
}
