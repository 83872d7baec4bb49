/*
 * Failure handler for an Audio220820 track info lookup: run closes dialog 3 and shows a long
 * unable_to_get_track_info toast. The activity field is set once in the constructor.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class Audio220820_TrackInfoErrorToast implements Runnable {
	Audio220820_TrackInfoErrorToast(Audio220820 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		Audio220820 audio = activity;
		audio.removeDialog(3);
		// Dialog 3 is closed first so the long toast is not hidden behind it.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	private final Audio220820 activity;
}
