package com.pelvolio.KobaLaDCellophane;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * A list of tracks with the current track, the shuffle order and the repeat mode, and the rules
 * that move through it.
 */
public class Playlist {

	enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * MANUAL is a user's previous or next; COMPLETED is the end of a track.
	 */
	enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	enum ExpandMode {
		NONE,
		AUTOMATIC
	}

	private static Random random;

	String id;
	String playlistId;
	String name = "";
	String description = "";
	String author = "";
	String artwork = "";
	String ownerClass;
	String folder;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	Builder.Source source;
	ExpandMode expandMode = ExpandMode.NONE;
	int version;
	ArrayList<AudioItem> items = new ArrayList<>();
	ArrayList<AudioItem> shuffledItems;
	AudioService.State playerState = AudioService.State.Stopped;
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * The playlist that a loaded Storage holds.
	 */
	Playlist(Storage storage, Context context, byte flags) {
		// TODO(playlist helper)
	}

	static void init() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * Whether the playlist of the app holds an entry that expands into tracks (an .m3u list).
	 */
	static boolean exists(Context context) {
		// TODO(playlist helper)
		return false;
	}

	int size() {
		return items == null ? 0 : items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getItem() {
		return getItem(currentIndex);
	}

	String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentTrack(int index) {
		return index != -1 && index == currentIndex;
	}

	/**
	 * The same playlist: the same id and owner, whatever its tracks and state.
	 */
	boolean matches(Playlist other) {
		return other != null && EqualityHelper.areEqual(playlistId, other.playlistId)
				&& EqualityHelper.areEqual(ownerClass, other.ownerClass);
	}

	/**
	 * A new random order that holds every item once.
	 */
	void shuffle() {
		init();
		shuffledItems = new ArrayList<>(items);
		Collections.shuffle(shuffledItems, random);
	}

	private ArrayList<AudioItem> order() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffledItems == null || shuffledItems.size() != size()) {
				shuffle();
			}
			return shuffledItems;
		}
		return items;
	}

	/**
	 * Moves to the next track of the play order. A finished track repeats under ONE_TRACK; past the
	 * last track the list starts again under ALL_TRACKS and otherwise ends, leaving the current
	 * track as it is. Returns whether there is a track to play.
	 */
	boolean advance(AdvanceReason reason) {
		if (size() == 0) return false;
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		ArrayList<AudioItem> order = order();
		int position = isValidIndex(currentIndex) ? order.indexOf(items.get(currentIndex)) : -1;
		position++;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		currentIndex = items.indexOf(order.get(position));
		return true;
	}

	/**
	 * Moves to the previous track of the play order; before the first it goes to the last under
	 * ALL_TRACKS and otherwise stays on the first. Returns whether there is a track to play.
	 */
	boolean previous() {
		if (size() == 0) return false;
		ArrayList<AudioItem> order = order();
		int position = isValidIndex(currentIndex) ? order.indexOf(items.get(currentIndex)) : 0;
		position--;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
		}
		currentIndex = items.indexOf(order.get(position));
		return true;
	}

	static class Builder {

		enum Source {
			RESOURCES,
			STORAGE
		}

		String key;
		Source source;
		ExpandMode expandMode = ExpandMode.NONE;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClass;
		String name = "";
		String description = "";
		String author = "";
		String artwork = "";
		final ArrayList<AudioItem> items = new ArrayList<>();

		Builder(Context context) {
		}

		/**
		 * Adds a track for each entry of the four arrays of equal length.
		 */
		Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.sourceOf(types[i])));
			}
			return this;
		}

		/**
		 * The playlist; its folder under the assets is the key's first part.
		 */
		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.playlistId = key;
			playlist.folder = key != null && key.indexOf('/') > 0 ? key.substring(0, key.indexOf('/')) : "";
			playlist.source = source;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClass = ownerClass;
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.items = new ArrayList<>(items);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist in the app's files as JSON.
	 */
	static class Storage {

		enum State {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		volatile State state = State.PENDING;
		long timestamp;
		private Playlist playlist;

		Storage() {
		}

		Storage(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void load(Context context, String fileName) throws IOException {
			// TODO(playlist helper)
		}

		void write(DataOutputStream out) throws IOException {
			// TODO(playlist helper)
		}
	}

	/**
	 * Builds a playlist from the resource arrays, reading each playlist-file entry into the tracks
	 * that it lists.
	 */
	static class Expander {

		enum State {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		volatile State state = State.PENDING;
		String name;
		String description;
		String author;
		String artwork;
		private final String id;
		private final Builder.Source source;

		Expander(String id, Builder.Source source) {
			this.id = id;
			this.source = source;
		}

		Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// TODO(playlist helper)
			return null;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
