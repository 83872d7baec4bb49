/*
 * Copies a finished track-info lookup for one AudioItem into the Audio220820 screen's track-info
 * fields, then opens dialog 2 to show them. The title and description always come from the item.
 * The artist, album and year come from the lookup when it has any.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio220820_TrackInfoReceiver implements TrackInfoCallback {
    Audio220820_TrackInfoReceiver(Audio220820 audio, AudioItem audioItem) {
      activity = audio;
      item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
       // Dialog 3 is removed before dialog 2 is shown.
       activity.removeDialog(3);
       // Clearing the task and the pending item marks the lookup as done before anything is shown.
       activity.trackInfoTask = null;
       activity.pendingTrackItem = null;
       activity.trackInfoTitle = item.title;
       // With no info, artist, album and year are blanked rather than left over from the previous
       // track.
       if (info != null) {
          activity.trackInfoArtist = info.artist;
          activity.trackInfoAlbum = info.album;
          activity.trackInfoYear = info.year;
       } else {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
       }
       // Always cleared, whatever info holds.
       activity.trackInfoShoutcast = "";
       activity.trackInfoDescription = item.description;
       activity.trackInfoScrollY = 0;
       activity.showingTrackInfo = true;
       // Shown last, after every field is filled.
       activity.showDialog(2);
    }
    
    private final Audio220820 activity;
    private final AudioItem item;
}
