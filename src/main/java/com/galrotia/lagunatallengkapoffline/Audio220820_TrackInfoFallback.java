/*
 * Opens Audio220820's dialog 2 for a captured AudioItem using only the item's title and
 * description. Before that, it removes dialog 3 and drops the pending task and item.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio220820_TrackInfoFallback implements Runnable {
  Audio220820_TrackInfoFallback(
  Audio220820 audio, AudioItem audioItem) {
      activity = audio;
      item = audioItem;
  }

  @Override
  public final void run() {
      // Same result as a null info in the track-info callback: only the title and description come
      // from the item.
      activity.removeDialog(3);
      activity.trackInfoTask = null;
      activity.pendingTrackItem = null;
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // The scroll reset and showingTrackInfo are set before showDialog(2), so the dialog opens at
      // the top with the current values.
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
  }
  
  private final Audio220820 activity;
  private final AudioItem item;
}
