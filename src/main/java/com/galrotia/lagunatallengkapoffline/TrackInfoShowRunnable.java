/*
 * Shows dialog 2 for one AudioItem with only its title and description. It first removes dialog 3
 * and clears the owner's pending task and item, and blanks the artist, album, year and shoutcast
 * fields.
 */
package com.galrotia.lagunatallengkapoffline;

final class TrackInfoShowRunnable implements Runnable {
    private final AudioItem item;
    private final Audio219376 owner;

    TrackInfoShowRunnable(Audio219376 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        // The dialog opens scrolled to the top; reset before the fields are set.
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
