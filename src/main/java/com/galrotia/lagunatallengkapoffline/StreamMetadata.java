/*
 * Holds one parsed status line: the constructor turns the first six fields into ints and keeps the
 * seventh as the song title. The shared EMPTY instance has every counter at 0 and an empty title.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * A live stream's status, as its SHOUTCAST server's status page gives it. empty() is the one
 * "no status" value, which screens tell apart by reference.
 */
final class StreamMetadata {

	private static final StreamMetadata EMPTY = new StreamMetadata();

	int currentListeners;
	int online;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String songTitle = "";

	private StreamMetadata() {
	}

	/**
	 * From the status page's seven fields: current listeners, stream status (1 online), peak,
	 * maximum and unique listeners, bitrate and song title.
	 */
	StreamMetadata(String[] fields) {
		// A field that is not an integer once trimmed makes parseInt throw NumberFormatException,
		// and fewer than seven fields throw ArrayIndexOutOfBoundsException; both propagate to the
		// caller.
		currentListeners = Integer.parseInt(fields[0].trim());
		online = Integer.parseInt(fields[1].trim());
		peakListeners = Integer.parseInt(fields[2].trim());
		maxListeners = Integer.parseInt(fields[3].trim());
		uniqueListeners = Integer.parseInt(fields[4].trim());
		bitrate = Integer.parseInt(fields[5].trim());
		// The title is the only field not trimmed, so any spaces around it are kept.
		songTitle = fields[6];
	}

	static StreamMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
