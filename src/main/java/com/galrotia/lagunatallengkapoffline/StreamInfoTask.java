/*
 * Runs as an AsyncTask: doInBackground reads the tags of the first URL on a worker thread, and
 * onPostExecute passes the TrackInfo, or null on failure, to the callback on the main thread.
 */
package com.galrotia.lagunatallengkapoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, by its URL.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	StreamInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A URL needs the form with headers; the other takes only a file path.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Runs on both paths, so the retriever is freed whether or not the tags were read;
				// the TrackInfo has already copied them out.
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
