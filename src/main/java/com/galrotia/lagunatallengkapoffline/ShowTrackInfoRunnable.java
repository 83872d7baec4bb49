package com.galrotia.lagunatallengkapoffline;

	/**
	 * Opens the track info dialog with only the item's title and description; the other fields
	 * stay empty.
	 */
	final class ShowTrackInfoRunnable implements Runnable
	{
		private final Audio219366 owner;
		private final AudioItem item;

		ShowTrackInfoRunnable(Audio219366 activity, AudioItem audioItem)
		{
			owner = activity;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			// dialog 3 is the progress dialog, dialog 2 the track info dialog
			owner.removeDialog(3);
			owner.pendingTask = null;
			owner.pendingTrackItem = null;
			owner.trackInfoScrollY = 0;

			// These must be set before showDialog builds the text from them.
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
