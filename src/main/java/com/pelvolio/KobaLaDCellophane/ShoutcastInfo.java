package com.pelvolio.KobaLaDCellophane;

// TODO(track info helper)
class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	int online;
	int currentListeners;
	int listenerLimit;
	int peakListeners;
	int maxListeners;
	int bitrate;

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	String getName() {
		return "";
	}
}
