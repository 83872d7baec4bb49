/*
 * Ends an Audio219407 track info lookup for the captured AudioItem. It removes
 * DIALOG_GETTING_TRACK_INFO and drops the task and pending item. It then loads the outer object's
 * trackInfo fields from the item and the TrackInfo and shows DIALOG_TRACK_INFO.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219407_TrackInfoReceiver implements TrackInfoCallback {
    final Audio219407 outer;
    final AudioItem item;
    
    Audio219407_TrackInfoReceiver(final Audio219407 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.outer.removeDialog(Audio219407.DIALOG_GETTING_TRACK_INFO);
        // trackInfoTask and pendingTrackItem are nulled so no reference to the finished lookup
        // stays on the outer object.
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // With null info, artist, album and year are blanked so that values from an earlier item
        // do not show. The title and description always come from the item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Always cleared on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll is reset and showingTrackInfo is set before showDialog, so the dialog is
        // shown from the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio219407.DIALOG_TRACK_INFO);
    }
}
