/*
 * Failure path for an Audio219403 track info lookup: it closes dialog 3 and shows
 * unable_to_get_track_info as a long toast, and no track info fields change.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; unlike the other handlers, it does not open dialog 2.
 */
final class Audio219403_TrackInfoErrorToast implements Runnable {

    final Audio219403 audio;

    Audio219403_TrackInfoErrorToast(Audio219403 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
            .show();
    }
}
