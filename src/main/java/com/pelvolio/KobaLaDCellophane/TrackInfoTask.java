/*
 * Subclasses set a MediaMetadataRetriever to their source, call readTags and then release. The
 * tags are returned from doInBackground, and onPostExecute hands them on.
 */
package com.pelvolio.KobaLaDCellophane;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A fetch of track info that runs off the main thread and hands its result to its callback in
 * onPostExecute. cancel(true) stops it: a cancelled task hands nothing on.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * The artist, album and year of the source that the retriever is set to, with an empty string
	 * for a missing tag.
	 */
	static AudioInfo readTags(MediaMetadataRetriever retriever) {
		AudioInfo info = new AudioInfo();
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a tag the source lacks; that becomes "".
		return value != null ? value : "";
	}

	static void release(MediaMetadataRetriever retriever) {
		// Newer platform versions declare IOException on release; it is swallowed so callers can
		// release in a finally block.
		try {
			retriever.release();
		} catch (IOException e) {
			// the retriever is gone either way
		}
	}
}
