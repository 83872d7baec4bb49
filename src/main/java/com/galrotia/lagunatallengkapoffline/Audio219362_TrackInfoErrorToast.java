/*
 * Holds only the owning Audio219362 screen, no item. Since run() touches its dialogs and shows a
 * Toast, it needs a thread with a Looper, such as the UI thread.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports by toast that track info is unavailable.
 */
final class Audio219362_TrackInfoErrorToast implements Runnable {
	
	final Audio219362 audio;
	
	Audio219362_TrackInfoErrorToast(final Audio219362 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
