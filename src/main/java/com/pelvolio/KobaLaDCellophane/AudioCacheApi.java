/*
 * Contract for the audio cache, keyed by track URL. Queries tell whether a key has a record and
 * whether it has a usable copy; setters change a record's pin, state and progress; there are
 * download and delete requests. StatusListener hears about state changes.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: the state of each cached track, and its download and
 * deletion.
 */
interface AudioCacheApi {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	boolean isCached(String key);

	boolean hasItem(String key);

	String getCachedPath(String key);

	CacheItem getItem(String key);

	boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadQuietly(String src);

	boolean deleteItem(String key);

	void setItemProgress(String key, int max);

	void setItemPinned(String key, boolean pinned);

	void setItemStatus(String key, CacheItem.CacheState state);
}
