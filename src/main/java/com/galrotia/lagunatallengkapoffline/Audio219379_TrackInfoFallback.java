/*
 * Runnable bound to one Audio219379 screen and item that opens dialog 2 without any lookup result.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219379_TrackInfoFallback implements Runnable {
    
    final Audio219379 outer;
    final AudioItem item;
    
    Audio219379_TrackInfoFallback(Audio219379 outer, AudioItem item) {
        
        this.outer = outer;
        this.item = item;
        
    }
    
    @Override
    public final void run() {

        // Shows dialog 2 with only the item's title and description. The other fields are cleared,
        // so values from an earlier track do not show.
        outer.removeDialog(3);
        
        // infoTask and pendingItem are cleared first, so no lookup stays marked as pending once
        // the dialog opens.
        outer.infoTask = null;
        
        outer.pendingItem = null;
        
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Reset so the dialog opens at the top; showingTrackInfo is set before showDialog(2) runs.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        
        outer.showDialog(2);
        
    }
    
}
