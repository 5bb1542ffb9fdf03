package com.pelvolio.KobaLaDCellophane;

/**
 * The tags that FileInfoTask and AssetInfoTask read from a track's file.
 */
class AudioInfo extends TrackInfo {
}
