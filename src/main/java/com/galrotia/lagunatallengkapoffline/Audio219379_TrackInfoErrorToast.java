/*
 * Runnable holding an Audio219379 screen, for when a track info lookup fails. It closes a dialog
 * and shows a Toast, so it belongs on the UI thread.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class Audio219379_TrackInfoErrorToast implements Runnable {
    
    final Audio219379 outer;
    
    Audio219379_TrackInfoErrorToast(Audio219379 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        
        // Dialog 3 is closed first, so it does not stay open behind the toast.
        outer.removeDialog(3);
        
        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
                ).show();
        
    }
    
}
