/*
 * IntentService that reads a named cache file on its worker thread and registers the parsed map
 * with AudioCacheService. It reports the outcome as a local broadcast whose action ends in LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR. The MERGE_AND_DELETE flag is not acted on here; it is only
 * echoed back in the reply, defaulting to false.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME into a new map registered under that name, and answers
 * with FILENAME and MERGE_AND_DELETE handed back.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME");
		String result = "LOADED";
		// A missing or empty name replies CANCELLED without opening any file.
		if (filename == null || filename.length() == 0) {
			result = "CANCELLED";
		} else {
			try {
				// Only a successful read registers a map; on either failure nothing is registered
				// under that name by this call.
				AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			} catch (FileNotFoundException x) {
				result = "FILE_NOT_FOUND";
			} catch (IOException x) {
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.pelvolio.KobaLaDCellophane.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The name goes back even when it is null or empty, so the reply can be matched to its
		// request.
		broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME", filename);
		broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.pelvolio.KobaLaDCellophane.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
