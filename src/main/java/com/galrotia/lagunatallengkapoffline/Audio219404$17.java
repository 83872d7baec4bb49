package com.galrotia.lagunatallengkapoffline;

final class Audio219404$17 implements TrackInfoCallback {
    final Audio219404 audio;
    final AudioItem item;

    Audio219404$17(Audio219404 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. Title and description always come from the item; without
        // track info, artist, album and year are shown empty.
        audio.removeDialog(3);
        Audio219404.access$5300(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;

        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio219404.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio219404.access$5500(audio);
        audio.showDialog(2);

    }

}
