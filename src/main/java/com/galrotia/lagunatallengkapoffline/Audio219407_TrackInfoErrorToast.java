/*
 * Handles a failed Audio219407 track info lookup: it removes DIALOG_GETTING_TRACK_INFO and shows a
 * long unable_to_get_track_info toast, using the outer object as Context.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class Audio219407_TrackInfoErrorToast implements Runnable {
    final Audio219407 outer;
    
    Audio219407_TrackInfoErrorToast(final Audio219407 activity) {
        this.outer = activity;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(Audio219407.DIALOG_GETTING_TRACK_INFO);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
