/*
 * Runnable bound to one Audio219380 screen and item. It opens dialog 2 from the item alone, once
 * dialog 3 has been removed.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Shows the item's own title and description in dialog 2, with every other track field blank.
 */
final class Audio219380_TrackInfoFallback implements Runnable {
    final /* synthetic */ Audio219380 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio219380_TrackInfoFallback(Audio219380 audio219380, AudioItem audioitem) {
        this.this$0 = audio219380;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // pendingTask and pendingItem are cleared first, so no lookup is left pending once the
        // dialog opens.
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        // The scroll is reset before the fields are set, so dialog 2 opens at the top.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackTitle = this.val$item.title;
        // Cleared so dialog 2 does not show details left over from a previous track.
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
