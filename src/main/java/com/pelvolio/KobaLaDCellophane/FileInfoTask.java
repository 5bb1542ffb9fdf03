package com.pelvolio.KobaLaDCellophane;

// TODO(track info helper)
class FileInfoTask extends TrackInfoTask<String, AudioInfo> {
	FileInfoTask(TrackInfoCallback callback) {
	}

	@Override
	protected AudioInfo doInBackground(String... params) {
		return null;
	}
}
