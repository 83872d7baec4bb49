/*
 * Runs as an AsyncTask. doInBackground fetches the status page and parses it into a
 * StreamMetadata; when it can't, it records an error code and the raw html. onPostExecute, on the
 * main thread, reports any error and then always delivers some metadata. html and errorCode carry
 * a failure from the worker thread to onPostExecute.
 */
package com.galrotia.lagunatallengkapoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status from its SHOUTCAST server's status page (/7.html), whose body
 * holds seven comma-separated fields (see StreamMetadata).
 */
final class MetadataTask extends TrackInfoTask<String, StreamMetadata> {

	/**
	 * Takes the status on the main thread. A failed fetch first reports its error, then gives
	 * StreamMetadata.empty(): code -1 for a page that is not a status page and -3 for one whose
	 * numbers do not read, both with the page's html; -2 when no page came, with null.
	 */
	interface DownloadListener {

		void onMetadata(StreamMetadata metadata);

		void onError(String html, int code);
	}

	private final DownloadListener listener;
	private String html;
	private int errorCode;

	MetadataTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		try {
			// The status page sits at the server's root, and is served to browsers only.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				html = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Any connection or read failure lands here before html is set, so onError gets null.
			errorCode = -2;
			return null;
		}
		String page = html.toLowerCase(Locale.US);
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>", start);
		// Tags are found in a lowercased copy so that <BODY> also matches, while the fields are
		// cut from the original html to keep their case. The +6 skips the "<body>" tag, and the
		// limit of 7 keeps any commas after the sixth inside the seventh field.
		String[] fields = start < 0 || end < 0 ? new String[0] : html.substring(start + 6, end).split(",", 7);
		if (fields.length < 7) {
			errorCode = -1;
			return null;
		}
		try {
			return new StreamMetadata(fields);
		} catch (NumberFormatException e) {
			errorCode = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (metadata == null) {
			listener.onError(html, errorCode);
			metadata = StreamMetadata.empty();
		}
		listener.onMetadata(metadata);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
