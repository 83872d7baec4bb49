/*
 * Bound to an Audio219388 screen for when a track info lookup fails. It holds only the screen and
 * no item, so the same message appears whatever item was being looked up, and dialog 3 is always
 * removed before the toast is shown.
 */
package com.galrotia.lagunatallengkapoffline;

import android.widget.Toast;

 /**
  * Dismisses dialog 3 and reports that track info could not be loaded.
  */
 final class Audio219388_TrackInfoErrorToast implements Runnable {
    final Audio219388 audio;
    
    Audio219388_TrackInfoErrorToast(Audio219388 audio) {
    	this.audio = audio;
    }
    	    		        @Override
			    	       public final void run() {
        	    	       audio.removeDialog(3);
			    	       // Toast.makeText needs a thread with a Looper, so this Runnable should
			    	       // be run on the UI thread.
			    	       Toast.makeText(audio, 
			    	    		   R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
			    	    }
			    }
