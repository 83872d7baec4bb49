package com.galrotia.lagunatallengkapoffline;

final class Audio219407$18 implements Runnable {
    final Audio219407 outer;
    final AudioItem item;
    
    Audio219407$18(final Audio219407 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio219407.access$5300(this.outer);
        Audio219407.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio219407.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
