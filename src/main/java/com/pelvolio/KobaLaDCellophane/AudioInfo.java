package com.pelvolio.KobaLaDCellophane;

// TODO(track info helper)
class AudioInfo {
	String artist = "";
	String album = "";
	String year = "";
}
