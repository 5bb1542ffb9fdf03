package com.pelvolio.KobaLaDCellophane;

// TODO(track info helper)
interface TrackInfoCallback {
	void setTrackInfo(AudioInfo info);
}
