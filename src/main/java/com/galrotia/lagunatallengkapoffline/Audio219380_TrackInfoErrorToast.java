/*
 * Runnable bound to an Audio219380 screen. Because run() touches that screen's dialogs and shows a
 * Toast, it has to run on a thread with a Looper, such as the UI thread.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio219380_TrackInfoErrorToast implements Runnable {
    final /* synthetic */ Audio219380 this$0;

    Audio219380_TrackInfoErrorToast(Audio219380 audio219380) {
        this.this$0 = audio219380;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
