/*
 * Deletes the given paths on a background thread, then passes the callback, on the main thread,
 * one flag that is true only if every path ended up absent.
 */
package com.pelvolio.KobaLaDCellophane;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files away from the main thread and reports whether all of them went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onComplete(boolean isSuccessful);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that never existed counts as done; &= keeps the loop going after a failure so
			// every path is still tried.
			ok &= !file.exists() || file.delete();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		callback.onComplete(ok);
	}
}
