package com.pelvolio.KobaLaDCellophane;

// TODO(track info helper)
class TrackInfo {
	String artist = "";
	String album = "";
	String year = "";
}
