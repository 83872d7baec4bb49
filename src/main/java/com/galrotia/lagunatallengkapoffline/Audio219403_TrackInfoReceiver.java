/*
 * Receives a TrackInfo result for one Audio219403 lookup. It copies that result, together with the
 * captured item's title and description, into the outer object's info fields before opening dialog
 * 2.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Fills the track info fields for one item and shows dialog 2, after removing dialog 3 and
 * forgetting the finished lookup.
 */
final class Audio219403_TrackInfoReceiver implements TrackInfoCallback {

    final Audio219403 audio;
    final AudioItem item;

    Audio219403_TrackInfoReceiver(Audio219403 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        // infoTask and pendingItem are cleared before the dialog opens, so the outer object holds
        // no reference to the finished lookup.
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.infoTitle = item.title;

        // A null result clears artist, album and year so values from an earlier track are not
        // shown.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // Always cleared; only the item's title and description come from the item.
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;

        audio.showingTrackInfo = true;
        // Reset so dialog 2 opens scrolled to the top.
        audio.infoScrollY = 0;
        audio.showDialog(2);
    }
}
