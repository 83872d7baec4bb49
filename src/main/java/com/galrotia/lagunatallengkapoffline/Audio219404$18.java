package com.galrotia.lagunatallengkapoffline;

final class Audio219404$18 implements Runnable {
    final Audio219404 audio;
    final AudioItem item;

    Audio219404$18(Audio219404 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as when track info arrives, but with artist, album, year and Shoutcast
        // fields all empty.
        audio.removeDialog(3);
        Audio219404.access$5300(audio);
        Audio219404.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        Audio219404.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        return;
    }
}
