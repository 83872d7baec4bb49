/*
 * Holds one track's texts, location and TrackType, and judges from the uri whether it is remote,
 * an asset, cacheable or shareable. It can travel between components as a Parcelable.
 */
package com.galrotia.lagunatallengkapoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file in the playlist folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Track type as written in a screen's track types array: "file", "live_stream" or "playlist".
	 * A playlist entry is a remote .m3u/.pls list that the expander replaces by its tracks.
	 */
	public enum TrackType {
		FILE, LIVE_STREAM, PLAYLIST;

		static TrackType parse(String value) {
			// Surrounding spaces and case are ignored, so " live_stream " gives LIVE_STREAM; an
			// unknown name throws IllegalArgumentException.
			return valueOf(value.trim().toUpperCase(java.util.Locale.US));
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		boolean isExpandable() {
			return this == PLAYLIST;
		}
	}

	public String title;
	public String description;
	// Asset file name in the playlist folder, or a URL.
	public String uri;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public TrackType type;

	public AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		// A null or empty uri is neither remote nor an asset.
		return uri != null && !"".equals(uri) && !isRemote();
	}

	// A remote file can be kept offline; a live stream has no end to download.
	public boolean isCacheable() {
		return isRemote() && !type.isLiveStream();
	}

	// A remote track's URL goes into share texts; an asset's file name does not.
	public boolean isShareable() {
		return isRemote();
	}

	public boolean isSameAs(AudioItem other) {
		// Tracks match by uri alone; two items with null uris never match.
		return other != null && uri != null && uri.equals(other.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel; genre is not written, so
		// a copied item has a null genre.
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so they take title, description and uri
			// in the written order; type is read last.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
