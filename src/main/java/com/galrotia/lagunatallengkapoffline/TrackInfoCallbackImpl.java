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
			Audio219366.hideTrackInfoProgress(owner);

			// Fields are set before refreshTrackInfoText and prepareTrackInfoDialog read them.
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

			Audio219366.refreshTrackInfoText(owner);

			// Flag set before the dialog opens.
			owner.showingTrackInfo = true;
			Audio219366.prepareTrackInfoDialog(owner);

			owner.showDialog(2);
		}
	}
