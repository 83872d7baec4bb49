/*
 * Shows Audio219403's info dialog for a captured AudioItem using only its own data, by filling the
 * outer object's info fields before showDialog(2).
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Shows dialog 2 with only the item's title and description; every other info field is cleared.
 */
final class Audio219403_TrackInfoFallback implements Runnable {

    final Audio219403 audio;
    final AudioItem item;

    Audio219403_TrackInfoFallback(Audio219403 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // infoTask and pendingItem are dropped just as when a lookup completes.
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.infoScrollY = 0;
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
