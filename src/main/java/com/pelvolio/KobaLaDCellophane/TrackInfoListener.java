package com.pelvolio.KobaLaDCellophane;

// TODO(track info helper)
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
