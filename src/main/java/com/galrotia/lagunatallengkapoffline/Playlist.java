/*
 * Keeps a screen's tracks in items and their play order as a permutation of item indexes.
 * currentEntry and position tie the current track to both, and setCurrentIndex keeps them in step.
 * advance, previous and moveTo step through the order by shuffle and repeat mode. PlaylistExpander
 * builds the tracks from a screen's resource arrays, fetching remote lists for expandable entries,
 * and build copies them into a plain Playlist. PlaylistLoader writes and reads a playlist as JSON
 * in app-private storage, with a state that callers poll or set to cancel.
 */
package com.galrotia.lagunatallengkapoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, with the current track, its play order and the shuffle and repeat modes.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	// AUTOMATIC: the expander replaces each expandable entry by the tracks it lists.
	public enum ExpansionMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	public String id;
	public String name;
	// Asset folder of the tracks: an asset is opened as folder/uri.
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	// Item indexes in play order; position is the place of the current item in it, currentEntry
	// the current item's index (both -1 when there is none).
	public int[] playOrder = new int[0];
	public int position = -1;
	public int currentEntry = -1;
	// The player's state, copied from AudioService when a screen hands the playlist over.
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Package-private so the nested loader and expander fill it directly; playOrder must hold one
	 * entry per item for toJson and for moveTo in shuffle mode.
	 */
	final List<AudioItem> items = new ArrayList<AudioItem>();

	// True when a screen's track types array holds an entry that the manager has to expand.
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		// Counting only up to the shorter array keeps a types array that is longer than the files
		// array from flagging entries that have no file.
		int count = Math.min(types.length, resources.getStringArray(filesResId).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.TrackType.parse(types[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	// The track's uri: its key in the offline cache.
	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentEntry);
	}

	public int getCurrentIndex() {
		return currentEntry;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentEntry;
	}

	/**
	 * An invalid index clears the current track. position is then found by scanning playOrder and
	 * stays -1 when the index is absent; for example, index 2 in order [3,2,0,1] sets position 1.
	 */
	public void setCurrentIndex(int index) {
		currentEntry = isValidIndex(index) ? index : -1;
		position = -1;
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentEntry) {
				position = i;
			}
		}
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track; false when there is none. The end of a track under ONE_TRACK
	 * replays it; past the last track only ALL_TRACKS wraps to the first.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Under ONE_TRACK, an END_OF_TRACK advance keeps currentEntry and returns true so the same
		// track plays again, while a MANUAL advance moves on as usual.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentEntry != -1) {
			return true;
		}
		// Sequential mode steps the item index itself. Shuffle mode steps the place in playOrder,
		// which moveTo maps back to an item. With no current track, -1 + 1 starts at place 0.
		return moveTo((shuffleMode == ShuffleMode.SHUFFLE ? position : currentEntry) + 1);
	}

	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// From the first track, or with no current track, the place becomes negative, and only
		// ALL_TRACKS then wraps to the last place.
		return moveTo((shuffleMode == ShuffleMode.SHUFFLE ? position : currentEntry) - 1);
	}

	// Goes to the given place in play order (shuffled or not); only ALL_TRACKS wraps at either end.
	private boolean moveTo(int place) {
		// Example with 4 tracks: under ALL_TRACKS place 4 becomes 0 and place -1 becomes 3; under
		// OFF or ONE_TRACK both return false and the current track stays.
		if (place < 0 || place >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			place = place < 0 ? items.size() - 1 : 0;
		}
		setCurrentIndex(shuffleMode == ShuffleMode.SHUFFLE ? playOrder[place] : place);
		return true;
	}

	// A new random play order that starts with the current track.
	public void shuffle() {
		Random random = new Random();
		// This is a Fisher–Yates shuffle: each place from the end swaps with a random place at or
		// below it, so every order is equally likely.
		for (int i = playOrder.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = playOrder[i];
			playOrder[i] = playOrder[j];
			playOrder[j] = t;
		}
		// Swapping the current track into place 0 makes a shuffled run start from it; with no
		// current track (-1), nothing matches and the order stays fully random.
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentEntry) {
				playOrder[i] = playOrder[0];
				playOrder[0] = currentEntry;
			}
		}
		setCurrentIndex(currentEntry);
	}

	// The same playlist: same id and the same tracks.
	public boolean matches(Playlist other) {
		// Playlists without an id never match, not even themselves. Tracks are compared pairwise
		// with isSameAs, so the same tracks in a different order don't match.
		if (other == null || id == null || !id.equals(other.id) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSameOrder(Playlist other) {
		return matches(other) && java.util.Arrays.equals(playOrder, other.playOrder);
	}

	// Copies the fields and tracks of another playlist; the play order is kept when it fits.
	void copyFrom(Playlist source) {
		id = source.id;
		name = source.name;
		folder = source.folder;
		repeatMode = source.repeatMode;
		shuffleMode = source.shuffleMode;
		expansionMode = source.expansionMode;
		items.clear();
		// Only references are copied, so both playlists share the same AudioItem objects.
		items.addAll(source.items);
		// A source order of the wrong length, such as the expander's empty one, is replaced by the
		// identity order 0, 1, 2 and so on.
		boolean keepOrder = source.playOrder.length == items.size();
		playOrder = new int[items.size()];
		for (int i = 0; i < playOrder.length; i++) {
			playOrder[i] = keepOrder ? source.playOrder[i] : i;
		}
		// This is done last so that position is found in the new playOrder; an index out of range
		// for the new items clears the current track.
		setCurrentIndex(source.currentEntry);
	}

	/**
	 * Reads and writes a playlist as JSON in a file of the app's storage. Its state tells a
	 * manager whether a load ran, and cancel marks it so the result is dropped.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Volatile so that a cancel from another thread is seen by a load that is running.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		// When the file was last saved (its modification time).
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public void cancel() {
			state = LoaderState.CANCELLED;
		}

		/**
		 * Returns the playlist given to the constructor or the one the last finished load read,
		 * and null when there is neither.
		 */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		// Throws FileNotFoundException when there is no such file; a file that is no playlist fails.
		public void load(Context context, String filename) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			InputStream in = null;
			try {
				in = context.openFileInput(filename);
				timestamp = context.getFileStreamPath(filename).lastModified();
				Playlist p = fromJson(new JSONObject(readText(in)));
				// A cancel that arrives while the file is read leaves the state CANCELLED, so the
				// parsed playlist is dropped rather than kept.
				if (state == LoaderState.RUNNING) {
					playlist = p;
					state = LoaderState.FINISHED;
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		public void save(Context context, String filename) throws IOException {
			// Overwrites the whole file in MODE_PRIVATE; the state ends FINISHED even when the
			// write throws, because it is set in the finally.
			state = LoaderState.RUNNING;
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				// Needs the loader to hold a playlist, either from the constructor or from an
				// earlier load.
				out.write(toJson(playlist).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				out.close();
				state = LoaderState.FINISHED;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			// JSONObject.put with a null value removes the key, so a null id, name or folder is
			// simply absent and optString reads it back as null.
			json.put("id", p.id).put("name", p.name).put("folder", p.folder);
			json.put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name());
			// expansionMode and playbackState are not written, so a loaded playlist gets their
			// defaults.
			json.put("currentEntry", p.currentEntry);
			JSONArray order = new JSONArray();
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < p.items.size(); i++) {
				AudioItem item = p.items.get(i);
				// Writes playOrder[i] next to item i, which needs playOrder to have at least as
				// many entries as items.
				order.put(p.playOrder[i]);
				tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
						.put("uri", item.uri).put("artist", item.artist).put("album", item.album)
						.put("year", item.year).put("type", item.type.name()));
			}
			return json.put("playOrder", order).put("items", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			p.folder = json.optString("folder", null);
			// For an unknown mode or type name, valueOf throws IllegalArgumentException, which is
			// not a JSONException and passes out of load.
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			JSONArray order = json.getJSONArray("playOrder");
			JSONArray tracks = json.getJSONArray("items");
			// The order is sized by the items array; order.getInt throws JSONException when the
			// stored playOrder is shorter, and the load fails.
			p.playOrder = new int[tracks.length()];
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null),
						t.optString("uri", null), AudioItem.TrackType.valueOf(t.getString("type")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				p.items.add(item);
				p.playOrder[i] = order.getInt(i);
			}
			p.setCurrentIndex(json.getInt("currentEntry"));
			return p;
		}
	}

	/**
	 * Builds a playlist from a screen's track arrays (files, titles, descriptions, track types).
	 * Each expandable entry, a remote .m3u or .pls list, is replaced by the streams it lists.
	 */
	public static class PlaylistExpander extends Playlist {

		/**
		 * These flags are read by other threads through isRunning, isPending and isCancelled;
		 * cancel sets cancelled, which the loops in expand and readList check.
		 */
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;

		// A screen's playlist takes the screen's class name as its id.
		public PlaylistExpander(Context context) {
			this(context.getClass().getName(), null);
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			try {
				// Cancelling stops before the next entry and keeps the tracks added so far.
				// titles, descriptions and trackTypes must be at least as long as files.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
					if (type.isExpandable() && expansionMode == ExpansionMode.AUTOMATIC) {
						// Every stream of one list gets that entry's title and description; a .pls
						// naming three streams adds three LIVE_STREAM tracks, and a list that
						// fails to load adds none.
						for (String uri : readList(files[i])) {
							items.add(new AudioItem(titles[i], descriptions[i], uri, AudioItem.TrackType.LIVE_STREAM));
						}
					} else {
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					}
				}
			} finally {
				// Set in finally so that isPending turns false even when expand throws.
				running = false;
				done = true;
			}
			return this;
		}

		// The playlist as built so far; its folder defaults to the part of the name before the last '/'.
		public Playlist build() {
			Playlist p = new Playlist();
			p.copyFrom(this);
			if (p.folder == null) {
				// Example: the name music/rock/list gives the folder music/rock, and a name with
				// no '/' after its first character gives "".
				p.folder = name != null && name.lastIndexOf('/') > 0 ? name.substring(0, name.lastIndexOf('/')) : "";
			}
			return p;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !running && !done && !cancelled;
		}

		// The stream URLs of a remote .m3u (one per line) or .pls (FileN=url) list; none on an error.
		private List<String> readList(String url) {
			List<String> uris = new ArrayList<String>();
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				// Gives up after 15 seconds to connect or between reads; the timeout is an
				// IOException, so the list keeps only what was read before it.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
						line = line.trim();
						// A .pls line such as File2=<url> keeps only the part after '=', and .m3u
						// lines are used as they are. Keeping only http and https lines drops
						// comments, Title= lines and blank lines.
						if (line.matches("(?i)file\\d+=.+")) {
							line = line.substring(line.indexOf('=') + 1).trim();
						}
						if (line.startsWith("http://") || line.startsWith("https://")) {
							uris.add(line);
						}
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return uris;
		}
	}

	/**
	 * Reads the stream to its end and decodes it as UTF-8; closing the stream is left to the
	 * caller.
	 */
	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
