/*
 * IntentService that writes a registered cache map back to its file and announces SAVED, CANCELLED
 * or ERROR in a local broadcast that carries the filename. onStartCommand moves the service to the
 * foreground before the base class queues the intent, because the work arrives through
 * startForegroundService.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name. It is started
 * with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The cache file services are started with startForegroundService: they go to the foreground
	 * at once.
	 */
	static void goForeground(Service service) {
		// The notification uses the audio_cache channel. AudioCacheUpdater calls this method too,
		// so both services post under the same notification id.
		service.startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME");
		// Only a map already registered under this name is saved; this service never reads the
		// file itself.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		if (map == null) {
			// Nothing is registered to save
			result = "CANCELLED";
		} else {
			try {
				// A failed write is reported only as ERROR; the map in memory is left as it was.
				map.write(this, filename);
			} catch (IOException x) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.pelvolio.KobaLaDCellophane.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
