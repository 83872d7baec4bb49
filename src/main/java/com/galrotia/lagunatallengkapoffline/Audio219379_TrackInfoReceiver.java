/*
 * Callback bound to one Audio219379 screen and item. It takes a TrackInfo lookup result, clears
 * infoTask and later pendingItem, and fills the trackInfo fields that dialog 2 shows.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219379_TrackInfoReceiver implements TrackInfoCallback {
    
    final Audio219379 outer;
    final AudioItem item;
    
    Audio219379_TrackInfoReceiver(Audio219379 outer, AudioItem item) {
        
        this.outer = outer;
        this.item = item;
        
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        
        // Dialog 3 is removed before dialog 2 opens. A null trackInfo clears artist, album and
        // year, so values from an earlier track are not shown.
        outer.removeDialog(3);
        
        outer.infoTask = null;
        
        outer.trackInfoTitle = item.title;
        
        if (trackInfo != null) {
            // Tags are copied as the result holds them.
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        // Emptied on every call, whether or not a result arrived.
        outer.trackInfoShoutcast = "";
        
        // Title and description always come from the item, whatever trackInfo holds.
        outer.trackInfoDescription = item.description;
        
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        
        // Cleared only at the end, after the fields are filled and just before dialog 2 opens; the
        // fallback clears it at the start.
        outer.pendingItem = null;
        outer.showDialog(2);
        
    }
    
}
