package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio219376 owner;

    TrackInfoErrorRunnable(Audio219376 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
