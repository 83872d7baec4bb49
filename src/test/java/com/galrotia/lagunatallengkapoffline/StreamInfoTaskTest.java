/*
 * Checks that StreamInfoTask reads a remote file's title, artist, album and year into the
 * TrackInfo it hands its listener. The tags are supplied through ShadowMediaMetadataRetriever.
 */
package com.galrotia.lagunatallengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

	private TrackInfo info;

	@Test
	public void readsARemoteFilesTags() throws Exception {
		// The shadow retriever answers from the tags registered for this URL, so nothing is
		// fetched over the network.
		String url = "http://example.com/tracks/song.mp3";
		// The tags a device's decoder would find in the file (a URL keys its source with or without headers).
		DataSource source = DataSource.toDataSource(url);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		StreamInfoTask task = new StreamInfoTask(i -> info = i);
		task.execute(url);
		// get waits up to 10 seconds for the background part; draining the main looper then
		// delivers the result, so info is set before the asserts.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Song", info.title);
		assertEquals("Band", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
	}
}
