/*
 * Completes an Audio219399 track info lookup for one captured AudioItem. It closes dialog 3 and
 * drops the loader and pending item. It copies the item's title and description and the
 * TrackInfo's artist, album and year into the outer object's fields, then opens dialog 2 scrolled
 * to the top.
 */
package com.galrotia.lagunatallengkapoffline;

     // Shows the track info dialog once track info has been retrieved.
    final class Audio219399_TrackInfoReceiver implements TrackInfoCallback {
        final  Audio219399 owner;
        final  AudioItem val$item;

        Audio219399_TrackInfoReceiver(Audio219399 audio219399, AudioItem audioItem) {
            this.owner = audio219399;
            this.val$item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.owner.removeDialog(3);
            // Clearing trackInfoLoader and pendingTrackItem detaches the finished lookup from the
            // outer object.
            this.owner.trackInfoLoader = null;
            this.owner.pendingTrackItem = null;
            this.owner.trackInfoTitle = this.val$item.title;
            // A null trackInfo blanks artist, album and year instead of keeping values shown for
            // an earlier item.
            if (trackInfo != null) {
                this.owner.trackInfoArtist = trackInfo.artist;
                this.owner.trackInfoAlbum = trackInfo.album;
                this.owner.trackInfoYear = trackInfo.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            // This field is always cleared, with or without track info.
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.val$item.description;
            // All fields are set before showDialog(2), so the dialog is built with this item's
            // values.
            this.owner.showingTrackInfo = true;
            this.owner.trackInfoScrollY = 0;
            this.owner.showDialog(2);
        }
    }
