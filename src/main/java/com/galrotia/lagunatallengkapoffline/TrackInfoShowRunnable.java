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
        // Shows only the item's title and description; every other field is cleared.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // Runs before the fields are set and while showingTrackInfo is still unchanged.
        owner.prepareTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
