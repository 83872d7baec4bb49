/*
 * Used when track info is not fetched for an item. It fills Audio219399's shared trackInfo fields
 * from the item alone and opens dialog 2. This leaves the outer object in the same state as a
 * lookup that returned null info.
 */
package com.galrotia.lagunatallengkapoffline;

     // Shows the track info dialog with only the item's own title and description.
    final class Audio219399_TrackInfoFallback implements Runnable {
        final  Audio219399 owner;
        final  AudioItem val$item;

        Audio219399_TrackInfoFallback(Audio219399 audio219399, AudioItem audioItem) {
            this.owner = audio219399;
            this.val$item = audioItem;
        }

        @Override
        public final void run() {
            // Same as the track info path, but with only the item's own title and description.
            // Every other field is cleared.
            this.owner.removeDialog(3);
            // Both references are dropped, exactly as the receiver does when a lookup finishes.
            this.owner.trackInfoLoader = null;
            this.owner.pendingTrackItem = null;
            this.owner.trackInfoTitle = this.val$item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.val$item.description;
            // Reset so the dialog starts at the top.
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            // The fields must be assigned before this call so the dialog shows this item's values.
            this.owner.showDialog(2);
        }
    }
