package com.pelvolio.KobaLaDCellophane;

import android.app.IntentService;
import android.content.Intent;

// TODO(helper): all of it
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
