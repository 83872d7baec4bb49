/*
 * Opens Audio219389's info dialog for one item without looking anything up. It writes the item's
 * title and description into the outer object's shared track info fields and blanks the rest
 * before showDialog(2).
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219389_TrackInfoFallback implements Runnable {

    final Audio219389 outer;
	final AudioItem item;

    Audio219389_TrackInfoFallback(Audio219389 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows the info dialog for the item with only title and description. Artist, album, year and
     * shoutcast are blank.
     */
    @Override public void run() {
        outer.removeDialog(3);
        // Drops the references to the pending task and item before the dialog opens, as a finished
        // lookup does.
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
