/*
 * Handles a finished track-info lookup for one AudioItem. It removes dialog 3, clears the owner's
 * pending task and item, fills the owner's track-info fields and opens dialog 2 scrolled to the
 * top.
 */
package com.galrotia.lagunatallengkapoffline;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    private final AudioItem item;
    private final Audio219376 owner;

    TrackInfoLoadCallback(Audio219376 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // When the result is null, artist, album and year become empty, while the title and
        // description still come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Set before the scroll position is reset, unlike in TrackInfoShowRunnable.
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
