/*
 * Callback for a finished Audio219404 track info lookup. It swaps DIALOG_PROGRESS for
 * DIALOG_TRACK_INFO after loading the captured item's title and description and the TrackInfo's
 * artist, album and year into the outer object's fields.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219404_TrackInfoReceiver implements TrackInfoCallback {
    final Audio219404 audio;
    final AudioItem item;

    Audio219404_TrackInfoReceiver(Audio219404 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Title and description always come from the item; without
        // track info, artist, album and year are shown empty.
        audio.removeDialog(Audio219404.DIALOG_PROGRESS);
        // The finished task and its item are released before the dialog opens.
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;

        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        // Reset so the dialog opens at the top.
        audio.trackInfoScrollY = 0;
        audio.showDialog(Audio219404.DIALOG_TRACK_INFO);

    }

}
