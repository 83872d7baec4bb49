/*
 * Receives a track info result for one AudioItem and shows it in Audio219389's dialog 2. It first
 * closes dialog 3 and forgets the pending task and item. Title and description come from the
 * captured item, and artist, album and year come from the TrackInfo.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219389_TrackInfoReceiver implements TrackInfoCallback {

    final Audio219389 outer;
	final AudioItem item;

    Audio219389_TrackInfoReceiver(Audio219389 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    /**
     * A null info leaves artist, album and year blank; shoutcast is always blank. The fields are
     * set and the scroll position reset before showDialog, so the dialog shows them from the top.
     */
    @Override public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = this.item.title;
        // A non-null info is copied as is, even when its own fields are null; only a null info
        // object blanks them.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
