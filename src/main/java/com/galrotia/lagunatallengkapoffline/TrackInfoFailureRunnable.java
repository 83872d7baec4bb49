/*
 * Closes the owning activity's progress dialog and shows a long toast saying the track info could
 * not be obtained.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

	final class TrackInfoFailureRunnable implements Runnable
	{
		TrackInfoFailureRunnable(Audio219366 activity) {
			owner = activity;
		}

		private final Audio219366 owner;

		@Override
		public final void run()
		{
			// close the progress dialog
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
