/*
 * Receives a MetadataTask outcome for one item and routes any metadata to the screen through
 * Audio219363.access$3300.
 */
package com.galrotia.lagunatallengkapoffline;

final class Audio219363_TrackInfoResultListener
implements MetadataTask.DownloadListener {
    final Audio219363 this$0;
    final AudioItem item;

    Audio219363_TrackInfoResultListener(Audio219363 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // The bound item goes with the result, so the metadata stays tied to the item this
        // listener was made for.
        Audio219363.access$3300(this.this$0, this.item, metadata);
    }

    @Override
    public final void onError(String html, int what) {
        // Only codes -3 and -1 store the html; any other error code is ignored here.
        if (what == -3) {
            this.this$0.errorHtml = html;
        } else if (what == -1) {
            this.this$0.errorHtml = html;
        }
    }
}
