/*
 * Forwards setTrackInfo unchanged, so an implementer writes only onTrackInfo.
 */
package com.pelvolio.KobaLaDCellophane;

/**
 * A TrackInfoCallback that takes the tags as TrackInfo.
 */
interface TrackInfoListener extends TrackInfoCallback {
	void onTrackInfo(TrackInfo info);

	@Override
	default void setTrackInfo(AudioInfo info) {
		onTrackInfo(info);
	}
}
