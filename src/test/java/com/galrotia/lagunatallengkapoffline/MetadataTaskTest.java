/*
 * Runs MetadataTask against a local HttpServer whose one page holds the current value of page, and
 * checks what the listener receives. Each test sets page, then fetch waits for the background work
 * and drains the main looper, so the listener's calls have landed in the fields before the
 * asserts.
 */
package com.galrotia.lagunatallengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

	private HttpServer server;
	private String page;
	private StreamMetadata metadata;
	private String errorHtml;
	private int errorCode;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served, so the test expects the task to reach it from the stream URL
		// given in fetch; any other path gets HttpServer's 404.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	// Asks the task for the status of a stream on the loopback server.
	private void fetch() throws Exception {
		MetadataTask task = new MetadataTask(new MetadataTask.DownloadListener() {
			@Override
			public void onMetadata(StreamMetadata m) {
				metadata = m;
			}

			@Override
			public void onError(String html, int code) {
				errorHtml = html;
				errorCode = code;
			}
		});
		task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStatusPage() throws Exception {
		// Fields go in order: 12 current, 1 online, 40 peak, 100 max, 9 unique, 128 bitrate; the
		// rest, comma included, is the song title.
		page = "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>";
		fetch();
		assertEquals(12, metadata.currentListeners);
		assertEquals(1, metadata.online);
		assertEquals(40, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(9, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Band - Song, live", metadata.getSongTitle());
	}

	@Test
	public void otherPageGivesErrorWithHtmlThenEmpty() throws Exception {
		page = "<html><body>Stream player</body></html>";
		fetch();
		// Both callbacks fire: first the error with the whole page and code -1, then onMetadata
		// with the shared empty instance.
		assertEquals(-1, errorCode);
		assertEquals(page, errorHtml);
		assertSame(StreamMetadata.empty(), metadata);
	}
}
