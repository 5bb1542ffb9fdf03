package com.pelvolio.KobaLaDCellophane;

// TODO(track info helper)
class AssetInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor, AudioInfo> {
	AssetInfoTask(TrackInfoCallback callback) {
	}

	@Override
	protected AudioInfo doInBackground(android.content.res.AssetFileDescriptor... params) {
		return null;
	}
}
