package com.galrotia.lagunatallengkapoffline;

	/**
	 * Fills the activity's track info fields for one item, using empty strings where ID3 data is
	 * missing, then opens dialog 2.
	 */
	final class TrackInfoCallbackImpl implements TrackInfoCallback
	{
		TrackInfoCallbackImpl(Audio219366 activity, AudioItem audioItem) {
			owner = activity;
			item = audioItem;
		}

		private final Audio219366 owner;
		private final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo id3Info)
		{
			// dialog 3 is the progress dialog, dialog 2 the track info dialog
			owner.removeDialog(3);
			owner.pendingTask = null;
			owner.pendingTrackItem = null;

			// Fields are set before showDialog reads them.
			owner.trackInfoTitle = item.title;
			if (id3Info != null)
			{
				owner.trackInfoArtist = id3Info.artist;
				owner.trackInfoAlbum = id3Info.album;
				owner.trackInfoYear = id3Info.year;
			}
			else
			{
				// make sure they are not null
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			// Flag set before the dialog opens.
			owner.showingTrackInfo = true;
			owner.trackInfoScrollY = 0;

			owner.showDialog(2);
		}
	}
