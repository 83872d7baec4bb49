/*
 * Handles a failed Audio219402 track info lookup: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast, with the outer object as Context.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class Audio219402_TrackInfoErrorToast implements Runnable {           
	final Audio219402 this$0;       

	Audio219402_TrackInfoErrorToast(Audio219402 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
