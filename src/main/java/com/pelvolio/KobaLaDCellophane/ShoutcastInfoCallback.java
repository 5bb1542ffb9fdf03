package com.pelvolio.KobaLaDCellophane;

// TODO(track info helper)
interface ShoutcastInfoCallback {
	void setShoutcastInfo(ShoutcastInfo info);
}
