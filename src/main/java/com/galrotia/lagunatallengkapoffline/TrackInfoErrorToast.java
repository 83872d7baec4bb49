/*
 * Runnable that closes the getting-track-info dialog on an Audio219364 and shows a long toast
 * saying track info could not be fetched.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class TrackInfoErrorToast
implements Runnable {

    final Audio219364 activity;

	TrackInfoErrorToast(Audio219364 audio219364) {
	    activity = audio219364;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio219364.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
