package com.galrotia.lagunatallengkapoffline;

final class Audio219389$17 implements InfoCallback {

    final Audio219389 outer;
	final AudioItem item;

    Audio219389$17(Audio219389 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    /**
     * A null info leaves artist, album and year blank; shoutcast is always blank. The fields and
     * saveState are done before showDialog, so the dialog and the saved state agree.
     */
    @Override public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.dismissDownloadingDialogAndToast();
        outer.trackInfoTitle = this.item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.updateInfoDialogView();
        outer.showingTrackInfo = true;
        outer.saveState();
        outer.showDialog(2);
    }
}
