/*
 * Failure handler for an Audio219406 track info lookup: it closes dialog 3, then shows a long
 * unable_to_get_track_info toast.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class Audio219406_TrackInfoErrorToast implements Runnable {
	final Audio219406 audio;

	Audio219406_TrackInfoErrorToast(Audio219406 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
