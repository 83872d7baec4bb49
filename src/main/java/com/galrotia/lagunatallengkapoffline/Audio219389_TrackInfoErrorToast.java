/*
 * Failure path for an Audio219389 track info lookup: run closes dialog 3, then shows
 * unable_to_get_track_info as a long toast with the outer object as its Context.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Used when no track info is available: shows a long toast in place of the info dialog.
 */
final class Audio219389_TrackInfoErrorToast implements Runnable {

    final Audio219389 outer;

    Audio219389_TrackInfoErrorToast(Audio219389 outer) {
        super();
        this.outer = outer;
    }

    @Override public void run() {
        // No info
        outer.removeDialog(3);
        android.widget.Toast.makeText(outer,
        	R.string.unable_to_get_track_info,
        	android.widget.Toast.LENGTH_LONG).show();
    }
}
