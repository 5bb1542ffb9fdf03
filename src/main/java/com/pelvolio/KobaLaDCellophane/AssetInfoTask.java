/*
 * Opens a MediaMetadataRetriever on an asset's byte range in the background, reads the tags, and
 * passes the result to the callback in onPostExecute.
 */
package com.pelvolio.KobaLaDCellophane;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets and hands them to its callback; a track that can't
 * be read has none. The descriptor is closed afterwards.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioInfo doInBackground(AssetFileDescriptor... params) {
		// Only the first descriptor is read; any others are ignored.
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick this track's bytes out of the file that the descriptor
			// points into.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A RuntimeException from setDataSource or readTags gives an empty AudioInfo, never
			// null, so the callback always gets an object.
			return new AudioInfo();
		} finally {
			// Release and close run on success and on failure alike.
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				// the tags are read either way
			}
		}
	}

	@Override
	protected void onPostExecute(AudioInfo result) {
		callback.setTrackInfo(result);
	}
}
