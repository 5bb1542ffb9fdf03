/*
 * Holds per-track cache data (a pinned flag, a file path, a progress count and a lifecycle state),
 * with one shared blank record for tracks that have none.
 */
package com.pelvolio.KobaLaDCellophane;

/**
 * The cache's record of one track: where its copy is, whether it is kept, its state and the
 * stored play position.
 */
final class CacheItem {

	enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	boolean pinned;
	String path = "";
	CacheState state = CacheState.NONE;
	int progress;

	static CacheItem empty() {
		return EMPTY;
	}
}
