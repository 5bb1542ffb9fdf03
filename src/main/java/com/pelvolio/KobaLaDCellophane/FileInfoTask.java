/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever and delivers the result
 * to the callback on the main thread. Any runtime failure of the retriever yields an empty
 * AudioInfo rather than null.
 */
package com.pelvolio.KobaLaDCellophane;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a path or URL and hands them to its callback; a track that can't be
 * read has none.
 */
class FileInfoTask extends TrackInfoTask<String, AudioInfo> {
	private final TrackInfoCallback callback;

	FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioInfo doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A URL takes the form with headers; a path takes the plain one
			if (params[0].contains("://")) {
				retriever.setDataSource(params[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(params[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return new AudioInfo();
		} finally {
			// This runs on both the success and the failure path, so the retriever is always
			// handed to release.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(AudioInfo result) {
		callback.setTrackInfo(result);
	}
}
