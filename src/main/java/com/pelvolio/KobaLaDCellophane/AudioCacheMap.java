/*
 * Keeps the cache records in a ConcurrentHashMap keyed by track URL and saves and loads them as
 * JSON through write and read. Lookups never return null: an unknown key yields CacheItem.empty(),
 * while setters create a record on first use through itemFor. A record counts as cached only when
 * it is pinned and has a non-empty path. setItemStatus is the only setter that notifies, and only
 * when the state really changes.
 */
package com.pelvolio.KobaLaDCellophane;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's records by track URL, with where each copy goes on storage. A cache file holds the
 * records as JSON: {"items": [{"key", "path", "pinned", "state", "progress"}]}.
 */
public class AudioCacheMap {

	interface DeleteListener {
		void onDeleted(String key, String path, boolean ok);
	}

	/**
	 * Shared instance with no delete listener.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Static, so every map, EMPTY included, builds its paths under the one directory that init
	 * sets.
	 */
	private static String cacheDirectory = "";

	/**
	 * Non-final and package-visible, so an owner can attach or swap listeners after construction.
	 */
	AudioCacheApi.StatusListener statusListener;
	DeleteListener deleteListener;

	/**
	 * ConcurrentHashMap rejects null keys, which is why the lookups check for a null key before
	 * calling get.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	/**
	 * The path of the copy of a track that the shared cache, audio_cache.dat, holds, or null.
	 */
	static String sharedCopy(String key) {
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// Null comes back both when no shared map is registered and when the track is unpinned or
		// has no path.
		return cache != null && cache.isCached(key) ? cache.getCachedPath(key) : null;
	}

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Sets the directory of the downloaded copies: "audio" in the app's external files, or in its
	 * own files when there is no external storage.
	 */
	static void init(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		cacheDirectory = new File(dir, "audio").getAbsolutePath();
	}

	/**
	 * A copy is cached while it is pinned to a path.
	 */
	boolean isCached(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.pinned && item.path.length() > 0;
	}

	boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	String getCachedPath(String key) {
		// An unknown key does not throw: it reads the path of CacheItem.empty().
		return getItem(key).path;
	}

	CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// The fallback item is not put in the map, so changes made to it are not kept; the setters
		// go through itemFor, which stores a record.
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	void setItemPinned(String key, boolean pinned) {
		itemFor(key).pinned = pinned;
	}

	/**
	 * Sets the state and tells the status listener when it changed.
	 */
	void setItemStatus(String key, CacheItem.CacheState state) {
		CacheItem item = itemFor(key);
		// Setting the same state twice notifies once: DOWNLOADED followed by DOWNLOADED fires a
		// single onStatusChanged.
		if (item.state != state) {
			item.state = state;
			// The field is read once into a local, so a listener cleared by another thread between
			// the check and the call cannot cause a null dereference.
			AudioCacheApi.StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	}

	/**
	 * Stores the play position of the track.
	 */
	void setItemProgress(String key, int progress) {
		itemFor(key).progress = progress;
	}

	void setCachedPath(String key, String path) {
		// Null is stored as an empty string, which isCached treats as not cached.
		itemFor(key).path = path != null ? path : "";
	}

	/**
	 * A path in the cache directory named after the URL's last segment, with the hash of the URL
	 * in front so that tracks of the same name do not meet: "http://h/a/x.mp3" gives
	 * "<dir>/1b2c3d4e_x.mp3".
	 */
	String createCachedPath(String key) {
		// The short name comes from the URL with its query and fragment removed, but the hash
		// covers the full key. Two URLs that differ only in their query therefore share a name but
		// get different prefixes.
		String name = AudioItem.keyOf(key);
		// Anything but letters, digits, dot, underscore and hyphen becomes an underscore: "my
		// song.mp3" becomes "my_song.mp3".
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// toHexString prints a negative hash in its unsigned form, so the prefix never carries a
		// minus sign.
		return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	String getCacheDirectory() {
		return cacheDirectory;
	}

	/**
	 * Takes the other map's records; for a track held by both, the other's record wins unless
	 * that would drop a pinned copy for an unpinned record.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			// If there is no local record, or the local one is unpinned, the incoming record wins.
			// If both are pinned, the incoming one still wins. If the local record is pinned and
			// the incoming one is not, the local record stays. Records held only here are kept.
			if (mine == null || ! mine.pinned || entry.getValue().pinned) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * putIfAbsent makes creation race-free: if another thread stored a record first, that record
	 * is returned and the fresh one is dropped, so both threads update the same object.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			CacheItem fresh = new CacheItem();
			item = items.putIfAbsent(key, fresh);
			if (item == null) {
				item = fresh;
			}
		}
		return item;
	}

	/**
	 * Writes the records to the app's file of that name.
	 */
	void write(Context context, String filename) throws IOException {
		try {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path).put("pinned", item.pinned)
						.put("state", item.state.name()).put("progress", item.progress));
			}
			// MODE_PRIVATE replaces any existing file of that name with the new contents.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (JSONException x) {
			// JSON errors are rethrown as IOException, so callers handle a single failure type.
			throw new IOException(x);
		}
	}

	/**
	 * Reads the app's file of that name into a new map; a missing file throws
	 * FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		InputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The whole file is buffered in memory before parsing, 8192 bytes at a time.
			for (int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
			AudioCacheMap map = new AudioCacheMap(null);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.path = o.getString("path");
				item.pinned = o.getBoolean("pinned");
				// An unknown state name throws IllegalArgumentException, which is rethrown as
				// IOException just like malformed JSON, so one bad record fails the whole file.
				item.state = CacheItem.CacheState.valueOf(o.getString("state"));
				item.progress = o.getInt("progress");
				// If the file has a key twice, the later record is kept.
				map.items.put(o.getString("key"), item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException x) {
			throw new IOException(x);
		} finally {
			// The stream is closed on every path, parse failures included.
			in.close();
		}
	}
}
