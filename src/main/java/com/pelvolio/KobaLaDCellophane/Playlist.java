/*
 * Keeps a playlist's tracks in list order, an optional shuffled copy, and a current index that
 * always refers to the list order, and moves that index by the shuffle and repeat rules. Builder
 * makes a playlist from resource arrays; Expander does the same while replacing m3u entries with
 * the tracks their files list; Storage writes a playlist as JSON to the app's files and reads it
 * back. Builder(Context) stores the application context in a static field that Expander later uses
 * to open assets, so one must be constructed before an asset list is expanded. Storage and
 * Expander carry a volatile state that another thread can set to CANCELLED to stop their loops.
 */
package com.pelvolio.KobaLaDCellophane;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

	/**
	 * Shared by all playlists and created lazily by init, so every shuffle draws from one
	 * generator.
	 */
	private static Random random;
	/**
	 * The application, kept by the Builder for the Expander, which reads the playlist files in
	 * the assets.
	 */
	private static Context appContext;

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
	/**
	 * A permutation of items, used when shuffleMode is SHUFFLE; order() rebuilds it whenever its
	 * size no longer matches items.
	 */
	ArrayList<AudioItem> shuffledItems;
	AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * An index into items, never into shuffledItems; -1 means there is no current track.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * The playlist that a loaded Storage holds.
	 */
	Playlist(Storage storage, Context context) {
		// Copies the saved fields but not the current index, shuffle order or player state, which
		// start fresh; the item list is the loaded list itself, not a copy.
		Playlist p = storage.playlist;
		id = p.id;
		playlistId = p.playlistId;
		name = p.name;
		description = p.description;
		author = p.author;
		artwork = p.artwork;
		ownerClass = p.ownerClass;
		folder = p.folder;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		source = p.source;
		expandMode = p.expandMode;
		version = p.version;
		items = p.items;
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
		// Looks only at the type names in the resource array, not at the files they belong to.
		for (String type : context.getResources().getStringArray(R.array.Audio505718_track_types)) {
			if ("m3u".equals(type)) return true;
		}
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
		// -1 is never current, even though currentIndex is also -1 when no track is set.
		return index != -1 && index == currentIndex;
	}

	/**
	 * The same playlist: the same id and owner, whatever its tracks and state.
	 */
	boolean matches(Playlist other) {
		// EqualityHelper lets two null ids, or two null owners, count as equal.
		return other != null && EqualityHelper.areEqual(playlistId, other.playlistId)
				&& EqualityHelper.areEqual(ownerClass, other.ownerClass);
	}

	/**
	 * A new random order that holds every item once.
	 */
	void shuffle() {
		init();
		// The copy leaves items in list order; only shuffledItems is reordered.
		shuffledItems = new ArrayList<>(items);
		Collections.shuffle(shuffledItems, random);
	}

	private ArrayList<AudioItem> order() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A size mismatch means tracks were added or removed since the last shuffle, so a new
			// order is made, discarding the old order and the place in it.
			if (shuffledItems == null || shuffledItems.size() != size()) {
				shuffle();
			}
			return shuffledItems;
		}
		return items;
	}

	/**
	 * The position of that very item in the list, else of an equal one: a list may hold the same
	 * track twice.
	 */
	private static int indexOf(ArrayList<AudioItem> list, AudioItem item) {
		for (int i = 0; i < list.size(); i++) {
			// Identity is checked first, so when a track is listed twice the current copy is
			// found, not its first equal.
			if (list.get(i) == item) return i;
		}
		return list.indexOf(item);
	}

	/**
	 * Moves to the next track of the play order. A finished track repeats under ONE_TRACK; past the
	 * last track the list starts again under ALL_TRACKS and otherwise ends, leaving the current
	 * track as it is. Returns whether there is a track to play.
	 */
	boolean advance(AdvanceReason reason) {
		if (size() == 0) return false;
		// Only an automatic end repeats one track; a MANUAL next under ONE_TRACK moves on like any
		// other.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		ArrayList<AudioItem> order = order();
		// With no current track the position starts at -1, so the step picks the first track of
		// the play order. In shuffle, with items [A,B,C], order [C,A,B] and current A at index 0,
		// A's order position is 1, the next is B, and currentIndex becomes 1.
		int position = isValidIndex(currentIndex) ? indexOf(order, items.get(currentIndex)) : -1;
		position++;
		if (position >= order.size()) {
			// With three tracks, current at position 2 and repeat OFF, position 3 is past the end,
			// so the result is false and currentIndex stays 2; under ALL_TRACKS it wraps to
			// position 0.
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		// Maps the track taken from the order back to its index in items, as currentIndex
		// requires.
		currentIndex = indexOf(items, order.get(position));
		return true;
	}

	/**
	 * Moves to the previous track of the play order; before the first it goes to the last under
	 * ALL_TRACKS and otherwise stays on the first. Returns whether there is a track to play.
	 */
	boolean previous() {
		if (size() == 0) return false;
		ArrayList<AudioItem> order = order();
		// With no current track the position starts at 0, so the step below goes before the first
		// track and wraps to the last under ALL_TRACKS, or else lands on the first.
		int position = isValidIndex(currentIndex) ? indexOf(order, items.get(currentIndex)) : 0;
		position--;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
		}
		currentIndex = indexOf(items, order.get(position));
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
			// Replaces the application context shared by all playlists; Expander's asset reads use
			// whichever context was stored last.
			appContext = context.getApplicationContext();
		}

		/**
		 * Used by Expander; it leaves the static context untouched.
		 */
		private Builder() {
		}

		/**
		 * Adds a track for each entry of the four arrays of equal length.
		 */
		Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// titles, descriptions and types must be at least as long as files, or the loop fails
			// with an index out of range.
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
			// The key news/daily gives the folder news; a key with no slash, or one that starts
			// with a slash, gives the empty folder.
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
			// This is a copy, so tracks added to the builder afterwards do not reach this
			// playlist.
			playlist.items = new ArrayList<>(items);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// Prepares the shuffle order at once so the first advance already uses it.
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

		/**
		 * Volatile so that a CANCELLED set from another thread is seen by the load loop.
		 */
		volatile State state = State.PENDING;
		/**
		 * The time stored with the playlist, set by write and restored by a complete load.
		 */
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

		/**
		 * Reads the playlist saved in the app's file of that name; FileNotFoundException when there
		 * is none, IOException when it cannot be read.
		 */
		void load(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = context.openFileInput(fileName)) {
					byte[] buffer = new byte[8192];
					// Reads the whole file before parsing, and try-with-resources closes the
					// stream even when reading fails.
					for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				// id, playlistId and ownerClass become null when their keys are absent, matching
				// write, where a null value leaves its key out; the other optString fields give
				// the empty string instead.
				p.id = json.optString("id", null);
				p.playlistId = json.optString("playlistId", null);
				p.name = json.optString("name");
				p.description = json.optString("description");
				p.author = json.optString("author");
				p.artwork = json.optString("artwork");
				p.ownerClass = json.optString("ownerClass", null);
				p.folder = json.optString("folder");
				// These keys are required: a missing key raises JSONException and an unknown name
				// raises IllegalArgumentException, and both become IOException below with state
				// FAILED.
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				// write leaves this key out when source is null, so its absence restores null.
				p.source = json.has("source") ? Builder.Source.valueOf(json.getString("source")) : null;
				p.version = json.getInt("version");
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					// A cancel stops here without setting playlist or timestamp, and state stays
					// CANCELLED instead of becoming DONE.
					if (isCancelled()) return;
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("url"), o.optString("title"), o.optString("description"),
							AudioItem.Source.valueOf(o.getString("source")));
					item.artist = o.optString("artist");
					item.album = o.optString("album");
					item.year = o.optString("year");
					p.items.add(item);
				}
				timestamp = json.getLong("timestamp");
				// Assigned only after every field and item has parsed, so a failed or cancelled
				// load never leaves a half-read playlist behind.
				playlist = p;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
			// A cancel that came during parsing is not overwritten by DONE.
			if (!isCancelled()) state = State.DONE;
		}

		/**
		 * Writes the playlist as JSON, dated now.
		 */
		void write(DataOutputStream out) throws IOException {
			// Needs a non-null playlist, as Storage(Playlist) gives, and a non-null source on
			// every item.
			try {
				JSONObject json = new JSONObject();
				json.put("id", playlist.id);
				json.put("playlistId", playlist.playlistId);
				json.put("name", playlist.name);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("artwork", playlist.artwork);
				json.put("ownerClass", playlist.ownerClass);
				json.put("folder", playlist.folder);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("expandMode", playlist.expandMode.name());
				// org.json drops a key whose value is null, so a null source, id or owner is
				// written as an absent key.
				json.put("source", playlist.source != null ? playlist.source.name() : null);
				json.put("version", playlist.version);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject o = new JSONObject();
					o.put("url", item.url);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					o.put("source", item.source.name());
					array.put(o);
				}
				json.put("items", array);
				// Set just before writing, so timestamp matches what the file holds.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				// Only the JSON bytes are written, with no length or header, as load reads the
				// file to its end.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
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

		/**
		 * Volatile so that a cancel from another thread is seen between entries.
		 */
		volatile State state = State.PENDING;
		/**
		 * name, description, author and artwork must be set before expand, which copies them into
		 * the builder.
		 */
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

		/**
		 * The builder of the playlist made from the four arrays, each "m3u" entry replaced by the
		 * tracks that its file lists (an asset under the playlist's folder, or a URL). An entry
		 * that cannot be read is left out and the state ends FAILED; a cancel stops between entries.
		 */
		Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			// The private Builder leaves the static context as it is, so an asset list can be read
			// only after some Builder(Context) has run.
			Builder builder = new Builder();
			builder.key = id;
			builder.expandMode = ExpandMode.AUTOMATIC;
			builder.source = source;
			builder.name = name;
			builder.description = description;
			builder.author = author;
			builder.artwork = artwork;
			// Uses the same folder rule as Builder.build: the part of the id before its first
			// slash, unless that slash comes first.
			String folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
			boolean failed = false;
			for (int i = 0; i < files.length; i++) {
				// On a cancel the builder comes back with the tracks gathered so far, and state
				// stays CANCELLED.
				if (isCancelled()) return builder;
				if (!"m3u".equals(types[i])) {
					builder.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.sourceOf(types[i])));
					continue;
				}
				try {
					// A list that fails partway adds none of its tracks, and the entries after it
					// are still processed.
					readList(files[i], folder, builder.items);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
			if (!isCancelled()) state = failed ? State.FAILED : State.DONE;
			return builder;
		}

		/**
		 * Adds the tracks of an m3u list: #EXTINF gives the next track's title; an http(s) entry
		 * is a remote track, any other is relative to the list (an asset of the folder).
		 */
		private static void readList(String file, String folder, ArrayList<AudioItem> items) throws IOException {
			URL base = null;
			InputStream in;
			// Only an http or https list is fetched over the network, and its URL becomes the base
			// for its entries.
			if (file.startsWith("http://") || file.startsWith("https://")) {
				base = new URL(file);
				HttpURLConnection connection = (HttpURLConnection) base.openConnection();
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					connection.disconnect();
					throw new IOException("HTTP " + code + " for " + file);
				}
				in = connection.getInputStream();
			} else {
				in = appContext.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
			}
			ArrayList<AudioItem> list = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String title = null;
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// "#EXTINF:215,Song Title" gives the title "Song Title"; a line with no
						// comma gives no title.
						title = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Entries of a remote list are resolved against the list's own URL, so a
						// relative name such as a.mp3 replaces the last part of that URL's path;
						// an entry of an asset list is kept as written, without the folder.
						if (base != null || line.startsWith("http://") || line.startsWith("https://")) {
							String url = base != null ? new URL(base, line).toString() : line;
							list.add(new AudioItem(url, title != null ? title : url, "", AudioItem.Source.REMOTE));
						} else {
							list.add(new AudioItem(line, title != null ? title : line, "", AudioItem.Source.ASSET));
						}
						// A title applies only to the entry that directly follows it.
						title = null;
					}
				}
			}
			// Tracks are added only after the whole list has been read, so a failure mid-read adds
			// nothing.
			items.addAll(list);
		}

		void cancel() {
			// expand checks this between entries, not inside readList, so a list already being
			// read is finished first.
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
