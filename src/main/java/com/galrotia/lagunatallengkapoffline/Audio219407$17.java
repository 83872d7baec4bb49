package com.galrotia.lagunatallengkapoffline;

final class Audio219407$17 implements TrackInfoCallback {
    final Audio219407 outer;
    final AudioItem item;
    
    Audio219407$17(final Audio219407 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final Audio219407_TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.outer.removeDialog(3);
        Audio219407.access$5300(this.outer);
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
        Audio219407.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio219407.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
