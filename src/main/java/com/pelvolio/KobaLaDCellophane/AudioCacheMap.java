package com.pelvolio.KobaLaDCellophane;

/**
 * The cache's records by track URL, with where each copy goes on storage.
 */
public class AudioCacheMap {

	interface DeleteListener {
		void onDeleted(String key, String path, boolean ok);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	AudioCacheApi.StatusListener statusListener;
	DeleteListener deleteListener;

	// TODO(cache helper): all of it

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	boolean isCached(String key) {
		return false;
	}

	boolean hasItem(String key) {
		return false;
	}

	String getCachedPath(String key) {
		return "";
	}

	CacheItem getItem(String key) {
		return CacheItem.empty();
	}

	CacheItem.CacheState getState(String key) {
		return CacheItem.CacheState.NONE;
	}

	void setItemPinned(String key, boolean pinned) {
	}

	void setItemStatus(String key, CacheItem.CacheState state) {
	}

	void setItemProgress(String key, int progress) {
	}

	void setCachedPath(String key, String path) {
	}

	String createCachedPath(String key) {
		return "";
	}

	String getCacheDirectory() {
		return "";
	}

	void mergeFrom(AudioCacheMap other) {
	}
}
