/*
 * Runnable for an Audio219363 screen. It removes dialog 3 and shows a long toast saying track info
 * is unavailable.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class Audio219363_TrackInfoErrorToast
implements Runnable {
    final Audio219363 this$0;

    Audio219363_TrackInfoErrorToast(Audio219363 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
