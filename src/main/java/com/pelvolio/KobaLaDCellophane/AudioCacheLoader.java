package com.pelvolio.KobaLaDCellophane;

import android.app.IntentService;
import android.content.Intent;

// TODO(helper): all of it
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
