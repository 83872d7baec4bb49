/*
 * Opens Audio219407's DIALOG_TRACK_INFO for a captured AudioItem when no data was fetched. The
 * progress dialog is removed and the pending task and item are dropped. Only the title and
 * description come from the item.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219407_TrackInfoFallback implements Runnable {
    final Audio219407 outer;
    final AudioItem item;
    
    Audio219407_TrackInfoFallback(final Audio219407 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(Audio219407.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Reset so the dialog starts scrolled to the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio219407.DIALOG_TRACK_INFO);
    }
}
