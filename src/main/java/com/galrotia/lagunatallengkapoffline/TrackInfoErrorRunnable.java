/*
 * Removes dialog 3 from the owning activity and shows a long toast saying the track info could not
 * be obtained.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final AndromoActivity owner;

	TrackInfoErrorRunnable(AndromoActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
