/*
 * Checks Playlist's next and previous moves under each repeat and shuffle mode on a three-track
 * list. It changes modes on one playlist, so each part starts from the index the part before left.
 */
package com.galrotia.lagunatallengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class PlaylistTest {

	private static Playlist threeTracks() {
		// The same three names serve as files, titles and descriptions, each of type file.
		String[] names = { "a", "b", "c" };
		String[] types = { "file", "file", "file" };
		return new Playlist.PlaylistExpander("id", "name").expand(names, names, names, types).build();
	}

	@Test
	public void advanceRules() {
		Playlist p = threeTracks();
		p.setCurrentIndex(1);
		assertTrue(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(2, p.getCurrentIndex());
		// OFF: no next after the last track, no previous before the first.
		assertFalse(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
		// The failed advance left the index at 2, so previous gives 1.
		assertTrue(p.previous());
		assertEquals(1, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.previous());

		// ONE_TRACK: the end of a track replays it, a manual next moves on.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());

		// ALL_TRACKS wraps at both ends.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		assertTrue(p.advance(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());

		// SHUFFLE keeps the current track and then plays each other track once.
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		assertEquals(2, p.getCurrentIndex());
		Set<Integer> played = new HashSet<Integer>();
		played.add(p.getCurrentIndex());
		while (p.advance(Playlist.AdvanceReason.MANUAL)) {
			played.add(p.getCurrentIndex());
		}
		// Three distinct indices means no track came twice before the end.
		assertEquals(3, played.size());
	}
}
