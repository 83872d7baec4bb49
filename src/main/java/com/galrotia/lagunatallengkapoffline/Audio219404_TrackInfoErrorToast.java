/*
 * Handles a failed Audio219404 track info lookup: it removes the DIALOG_PROGRESS dialog and
 * reports the failure with a long toast, changing no track fields.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class Audio219404_TrackInfoErrorToast implements Runnable {
    final Audio219404 audio;

    Audio219404_TrackInfoErrorToast(Audio219404 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio219404.DIALOG_PROGRESS);
        // Dismisses dialog 3, then shows a long toast (1 is Toast.LENGTH_LONG).
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
        return;
    }
}
