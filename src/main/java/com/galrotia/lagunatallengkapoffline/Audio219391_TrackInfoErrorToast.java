/*
 * Handles a failed track info lookup on Audio219391 by closing dialog 3 and showing a long toast;
 * it writes none of the track fields.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class Audio219391_TrackInfoErrorToast implements Runnable {

	final Audio219391 audio;

	Audio219391_TrackInfoErrorToast(Audio219391 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure with a long toast.
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
