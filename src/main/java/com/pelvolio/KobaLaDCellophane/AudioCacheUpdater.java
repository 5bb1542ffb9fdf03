/*
 * IntentService that marks one track as downloaded in a named cache. It takes the registered map,
 * or else reads the file, or else starts an empty map when the file is missing. It then pins the
 * key to its path, sets DOWNLOADED and writes the whole map back. The reply ends in SAVED,
 * CANCELLED or ERROR.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current one: in its map when that is in memory, and in the file. It answers with the
 * request's extras handed back. It is started with startForegroundService, so it goes to the
 * foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.KEY");
		String path = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.PATH");
		String result = "SAVED";
		// All three extras must be present and non-empty; if any one is missing, the request is
		// cancelled without touching any map or file.
		if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
			result = "CANCELLED";
		} else {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.read(this, filename);
					} catch (FileNotFoundException x) {
						// A missing file is not an error: once written, the new file holds just
						// this record.
						map = new AudioCacheMap(null);
					}
				}
				map.setCachedPath(key, path);
				map.setItemPinned(key, true);
				// Path and pin are set before the status, so a listener on a registered map
				// already sees a cached record when it is notified.
				map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
				// The write also covers a registered map, so the file matches memory after the
				// update.
				map.write(this, filename);
			} catch (IOException x) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.pelvolio.KobaLaDCellophane.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied into the reply, so receivers get the filename, key
		// and path back unchanged.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
