/*
 * Shows Audio219404's DIALOG_TRACK_INFO for a captured AudioItem when no data was fetched. It
 * first writes the item's title and description into the outer object's trackInfo fields.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219404_TrackInfoFallback implements Runnable {
    final Audio219404 audio;
    final AudioItem item;

    Audio219404_TrackInfoFallback(Audio219404 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as when track info arrives, but with artist, album, year and Shoutcast
        // fields all empty.
        audio.removeDialog(Audio219404.DIALOG_PROGRESS);
        // trackInfoTask and trackInfoItem are dropped so the outer object no longer refers to a
        // pending lookup.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio219404.DIALOG_TRACK_INFO);
        return;
    }
}
