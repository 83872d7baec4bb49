/*
 * Runnable holding an Audio219372 screen. Running it, on a thread that can show toasts, closes
 * dialog 3 and reports the lookup failure.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

final class Audio219372_TrackInfoErrorToast
	implements Runnable
	{

		final Audio219372 audio;
		 Audio219372_TrackInfoErrorToast(Audio219372 audio)
	{
		this.audio = audio;
	}

		@Override
		 public final void run()
	{
		 audio.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
      Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
