/*
 * A single-method interface, so a lambda or method reference can take the tags.
 */
package com.pelvolio.KobaLaDCellophane;

/**
 * Gets the tags that FileInfoTask or AssetInfoTask read, on the main thread.
 */
interface TrackInfoCallback {
	void setTrackInfo(AudioInfo info);
}
