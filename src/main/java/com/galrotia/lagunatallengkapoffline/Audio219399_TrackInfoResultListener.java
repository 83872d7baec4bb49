/*
 * Listener passed to a MetadataTask for one AudioItem. A successful download calls
 * Audio219399.showTrackInfo with the captured item and the StreamMetadata. A failure may record
 * the response text in lastBadHtml.
 */
package com.galrotia.lagunatallengkapoffline;

     // Receives the result of a metadata download for one AudioItem.
    final class Audio219399_TrackInfoResultListener implements MetadataTask.DownloadListener {
        final  Audio219399 owner;
        final  AudioItem val$item;

        Audio219399_TrackInfoResultListener(Audio219399 audio219399, AudioItem audioItem) {
            this.owner = audio219399;

            this.val$item = audioItem;
        }

        @Override
        public final void onMetadata(StreamMetadata streamMetadata) {
            // The item is the one captured at construction, so the result is matched to the item
            // it was requested for.
            this.owner.showTrackInfo(this.val$item, streamMetadata);
            return;
        }

        @Override
        public final void onError(String str, int i) {
            // Only error codes -3 and -1 keep the message. Other codes are dropped, and the
            // previous lastBadHtml value stays.
            if (i == -3 || i == -1) {
                this.owner.lastBadHtml = str;
            }
            return;
        }
    }
