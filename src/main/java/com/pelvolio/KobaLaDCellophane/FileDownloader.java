/*
 * Runs each download request on the service's single worker thread. It checks for a cancel and for
 * an existing copy, connects, vets the status and MIME type, then streams the body to the file
 * while sending throttled PROGRESS broadcasts. Every outcome goes out as a local broadcast whose
 * action ends in that outcome's name and which carries all of the request's extras. Cancels are
 * recorded on the main thread in a concurrent map keyed by URI and read by the worker, so a cancel
 * reaches a download that is already running.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and reports it by local
 * broadcasts that hand the request's extras back. A CANCEL is taken in onStartCommand when it
 * arrives, as the worker thread is busy with the download it cancels; the download stops at its
 * next block of data, or before it starts.
 */
public class FileDownloader extends IntentService {
	/**
	 * Every extra name is this prefix plus a key such as FROM_URI; replies copy the request's
	 * extras, so receivers read them under the same names.
	 */
	private static final String EXTRA = "com.pelvolio.KobaLaDCellophane.extra.";
	private static final String CANCEL = "com.pelvolio.KobaLaDCellophane.FileDownloader.action.CANCEL";

	// The time of the last CANCEL for each URI; a download requested before it is dropped
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			String from = intent.getStringExtra(EXTRA + "FROM_URI");
			if (from != null) {
				// A CANCEL without TIMESTAMP counts from now, so it drops every request for that
				// URI made before it; a later cancel for the same URI replaces the earlier time.
				cancelTimes.put(from, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// The CANCEL goes on to the queue too, where it does nothing, so that the service stops
		// only after its last intent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || CANCEL.equals(intent.getAction())) {
			return;
		}
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		String to = intent.getStringExtra(EXTRA + "TO_PATH");
		// A request without TIMESTAMP counts as 0, so any recorded cancel for its URI, however
		// old, drops it.
		long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		File file = new File(to);
		if (isCancelled(from, requested)) {
			reply(intent, "CANCELLED", null);
			return;
		}
		// Without OVERWRITE a copy already there is kept.
		if (! intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			reply(intent, "DOWNLOADED", null);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg", so the refused list must hold lower-case types to match.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException(type);
			}
			// This is -1 when the server gives no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			// DOWNLOADING goes out only once the status and type checks have passed.
			reply(intent, "DOWNLOADING", null);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				// Starting at 0 makes the first block report at once.
				long lastReport = 0;
				// The block is read before the cancel is checked, so on a cancel the last block
				// read is dropped rather than written.
				for (int n; (n = in.read(buffer)) != -1 && ! isCancelled(from, requested); ) {
					out.write(buffer, 0, n);
					bytes += n;
					// At most about four progress reports a second
					if (System.currentTimeMillis() - lastReport >= 250) {
						lastReport = System.currentTimeMillis();
						progress(intent, bytes, total);
					}
				}
				// A last report after the loop gives receivers the final byte count, which the
				// throttle may have skipped.
				progress(intent, bytes, total);
			} finally {
				out.close();
				in.close();
			}
			// A cancel that arrived during the transfer removes the partial file.
			if (isCancelled(from, requested)) {
				file.delete();
				reply(intent, "CANCELLED", null);
			} else {
				reply(intent, "DOWNLOADED", null);
			}
		} catch (IOException x) {
			// Whatever was written is removed on any failure, including a bad status or type that
			// fails before any write.
			file.delete();
			// A failure that follows a cancel is reported as CANCELLED, not as an error.
			if (isCancelled(from, requested)) {
				reply(intent, "CANCELLED", null);
			} else {
				// A null exception message becomes the text "null".
				reply(intent, "ERROR", getString(R.string.download_error, from, String.valueOf(x.getMessage())));
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(String from, long requested) {
		Long cancelled = cancelTimes.get(from);
		// A cancel at or after the request time counts: a request at 1000 with a cancel at 1500 is
		// cancelled, while a new request at 2000 for the same URI is not.
		return cancelled != null && cancelled >= requested;
	}

	private void progress(Intent request, long bytes, long total) {
		Intent broadcast = broadcast(request, "PROGRESS");
		broadcast.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
		broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void reply(Intent request, String name, String errorMessage) {
		Intent broadcast = broadcast(request, name);
		if (errorMessage != null) {
			broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private static Intent broadcast(Intent request, String name) {
		Intent broadcast = new Intent("com.pelvolio.KobaLaDCellophane.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets a receiver tell which FROM_URI and TO_PATH the
		// broadcast belongs to.
		broadcast.putExtras(request.getExtras());
		return broadcast;
	}
}
