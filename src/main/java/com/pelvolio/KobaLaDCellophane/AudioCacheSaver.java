package com.pelvolio.KobaLaDCellophane;

import android.app.IntentService;
import android.content.Intent;

// TODO(helper): all of it
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
