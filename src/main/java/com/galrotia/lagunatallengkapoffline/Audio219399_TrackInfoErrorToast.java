/*
 * Failure handler for an Audio219399 track info lookup: it closes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

     // Reports that track info could not be retrieved.
    final class Audio219399_TrackInfoErrorToast implements Runnable {
        /**
         * Also serves as the Context for the toast.
         */
        final  Audio219399 owner;

        Audio219399_TrackInfoErrorToast(Audio219399 audio219399) {
            this.owner = audio219399;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed before the message is shown.
            this.owner.removeDialog(3);
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
        }
    }
