/*
 * Callback bound to one Audio219380 screen and item that receives a TrackInfo lookup result. Title
 * and description always come from the captured item; artist, album and year come from the result
 * when there is one.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219380_TrackInfoReceiver implements TrackInfoCallback {
    final /* synthetic */ Audio219380 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio219380_TrackInfoReceiver(Audio219380 audio219380, AudioItem audioitem) {
        this.this$0 = audio219380;
        this.val$item = audioitem;
    }

    /**
     * Fills the track fields for the captured item, then shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        // Cleared before the fields are set, so the lookup no longer counts as pending.
        this.this$0.pendingTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackTitle = this.val$item.title;
        if (trackinfo != null) {
            this.this$0.trackArtist = trackinfo.artist;
            this.this$0.trackAlbum = trackinfo.album;
            this.this$0.trackYear = trackinfo.year;
        } else {
            // A null result blanks these, so an earlier track's tags are not shown.
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Always cleared here, whether or not track info arrived.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
    }
}
