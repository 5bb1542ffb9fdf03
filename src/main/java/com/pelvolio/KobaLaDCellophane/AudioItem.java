/*
 * Value type for one playlist track, passed between components as a Parcelable. hashCode uses the
 * URL alone, equals compares every field, and isSame compares only URLs, ignoring case. The Source
 * decides how AudioService opens the track: an asset is found under the playlist folder, REMOTE
 * and LIVE both count as remote, and only REMOTE can be downloaded.
 */
package com.pelvolio.KobaLaDCellophane;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset under the playlist's folder, a file, a remote
 * URL or a live stream) and its tags.
 */
public class AudioItem implements Parcelable {

	enum Source {
		ASSET,
		FILE,
		REMOTE,
		LIVE;

		boolean isLive() {
			return this == LIVE;
		}
	}

	/**
	 * empty() returns this one instance every time, so a change to its public fields is seen by
	 * every caller.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

	public String url;
	public String title;
	public String description;
	/**
	 * Tags start as empty strings; only the fields set by the constructor can be null.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
	public Source source;

	AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * The source that a track type of the resource arrays names: asset, file, url or live.
	 */
	static Source sourceOf(String type) {
		if ("asset".equals(type)) return Source.ASSET;
		if ("live".equals(type)) return Source.LIVE;
		if ("url".equals(type)) return Source.REMOTE;
		// Any other type falls back to FILE, including null or a different case: "URL" gives a
		// file.
		return Source.FILE;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * The part of a URL that names the track: the URL without its query and fragment.
	 */
	static String keyOf(String url) {
		int end = url.length();
		int query = url.indexOf('?');
		if (query >= 0) end = query;
		int fragment = url.indexOf('#');
		// Whichever of ? and # comes first ends the key: "a/x.mp3#t?q" and "a/x.mp3?q#t" both give
		// "a/x.mp3". A null url throws NullPointerException.
		if (fragment >= 0 && fragment < end) end = fragment;
		return url.substring(0, end);
	}

	/**
	 * Two items are the same track when both are null or their URLs match, ignoring case.
	 */
	static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) return a == b;
		// A non-null item whose URL is null never matches, not even itself.
		return a.url != null && a.url.equalsIgnoreCase(b.url);
	}

	/**
	 * The asset path of this item under a playlist's folder.
	 */
	String assetPath(String folder) {
		// A null or empty folder leaves the URL as the path; folder "music" with URL "a.mp3" gives
		// "music/a.mp3".
		return folder != null && folder.length() > 0 ? folder + "/" + url : url;
	}

	boolean isAsset() {
		return source == Source.ASSET;
	}

	boolean isRemote() {
		return source == Source.REMOTE || source == Source.LIVE;
	}

	boolean isDownloadable() {
		return source == Source.REMOTE;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem) o;
		return EqualityHelper.areEqual(url, other.url) && EqualityHelper.areEqual(title, other.title)
				&& EqualityHelper.areEqual(description, other.description) && source == other.source
				&& EqualityHelper.areEqual(artist, other.artist) && EqualityHelper.areEqual(album, other.album)
				&& EqualityHelper.areEqual(year, other.year);
	}

	@Override
	public int hashCode() {
		// Items that are equal have equal URLs, so hashing the URL alone keeps equal items at
		// equal hashes.
		return url != null ? url.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// CREATOR must read in this same order: url, title, description, source name, then the
		// three tags. A null source fails here at name().
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Source.valueOf throws IllegalArgumentException if the parcel holds a name the enum
			// does not have.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
