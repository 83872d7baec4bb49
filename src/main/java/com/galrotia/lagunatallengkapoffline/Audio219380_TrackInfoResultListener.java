/*
 * Receives a MetadataTask outcome for the one item captured when it was made. onMetadata hands
 * that item and the result to showTrackInfo, and onError keeps only some messages.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * Passes a metadata result for the captured item back to Audio219380.
 */
final class Audio219380_TrackInfoResultListener implements MetadataTask.DownloadListener {
    final /* synthetic */ Audio219380 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio219380_TrackInfoResultListener(Audio219380 audio219380, AudioItem audioitem) {
        this.this$0 = audio219380;
        this.val$item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        // The captured item goes along, so the result stays tied to the item this listener was
        // made for.
        this.this$0.showTrackInfo(this.val$item, streammetadata);
    }

    @Override
    public final void onError(String message, int errorType) {
        // Only error types -3 and -1 keep the message in lastBadHtml; every other type is ignored.
        switch (errorType) {
        case -3:
        case -1:
            this.this$0.lastBadHtml = message;
            break;
        }
    }
}
