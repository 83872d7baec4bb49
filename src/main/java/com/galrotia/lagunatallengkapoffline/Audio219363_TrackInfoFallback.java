package com.galrotia.lagunatallengkapoffline;

final class Audio219363_TrackInfoFallback
implements Runnable {
    final Audio219363 this$0;
    final AudioItem item;

    Audio219363_TrackInfoFallback(Audio219363 audio, AudioItem audioItem) {
        // Bound to one Audio219363 screen and item. When run, it closes dialog 3, calls the
        // screen's access$5300 and access$5500, fills the track fields from the item, calls
        // access$5100 and opens dialog 2.
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Both helpers are called here, before any field is set. The receiver calls access$5500
        // only after trackInfoReady is set.
        Audio219363.access$5300(this.this$0);
        Audio219363.access$5500(this.this$0);
        // Fallback path: only title and path come from the item, and every other field is blanked.
        this.this$0.trackTitle = this.item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.item.path;
        Audio219363.access$5100(this.this$0);
        // Marked ready even without metadata, so dialog 2 still opens with the partial details.
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
