/*
 * Runnable bound to an Audio219378 screen, for when a track info lookup fails. Since run() touches
 * dialogs and Toast, it has to run on the UI thread.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class Audio219378_TrackInfoErrorToast implements Runnable {

	final Audio219378 this$0;

	Audio219378_TrackInfoErrorToast(Audio219378 paramAudio219378) {
		this$0 = paramAudio219378;
	}

	/**
	 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
	 */
	@Override
	public final void run() {

		this$0.removeDialog(3);
		Toast.makeText(this$0,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
