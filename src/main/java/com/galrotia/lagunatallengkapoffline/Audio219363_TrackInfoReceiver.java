/*
 * Callback bound to one Audio219363 screen and item that turns a TrackInfo lookup result into the
 * fields dialog 2 reads. Title and path come from the item, artist, album and genre from the
 * result, and the comment is always empty.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219363_TrackInfoReceiver
implements TrackInfoCallback {
    final Audio219363 this$0;
    final AudioItem item;

    Audio219363_TrackInfoReceiver(Audio219363 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is taken down before the fields are filled and dialog 2 is shown last.
        this.this$0.removeDialog(3);
        // Called before any field is set, at the same point where the fallback calls it.
        Audio219363.access$5300(this.this$0);
        this.this$0.trackTitle = this.item.title;
        // Without track info, artist, album and genre are blanked so values from an earlier track
        // do not linger.
        if (ti != null) {
            this.this$0.trackArtist = ti.artist;
            this.this$0.trackAlbum = ti.album;
            this.this$0.trackGenre = ti.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackPath = this.item.path;
        // Runs after every track field holds this item's values and before trackInfoReady is set.
        Audio219363.access$5100(this.this$0);
        // The flag is set only after every track field has been assigned, before dialog 2 is
        // shown.
        this.this$0.trackInfoReady = true;
        Audio219363.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
