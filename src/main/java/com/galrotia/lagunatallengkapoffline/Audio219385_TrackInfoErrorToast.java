/*
 * Runnable holding one Audio219385 screen. Running it closes dialog 3 and shows a long failure
 * toast, so it must run on the UI thread.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class Audio219385_TrackInfoErrorToast implements Runnable {
	final Audio219385 audio;

	Audio219385_TrackInfoErrorToast(Audio219385 a) {
		audio = a;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure message is shown as a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
