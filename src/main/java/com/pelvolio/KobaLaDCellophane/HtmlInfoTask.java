package com.pelvolio.KobaLaDCellophane;

// TODO(track info helper)
class HtmlInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	HtmlInfoTask(ShoutcastInfoCallback callback) {
	}

	@Override
	protected ShoutcastInfo doInBackground(String... params) {
		return null;
	}
}
