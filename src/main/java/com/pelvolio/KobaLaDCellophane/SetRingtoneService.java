package com.pelvolio.KobaLaDCellophane;

import android.app.IntentService;
import android.content.Intent;

// TODO(helper): all of it
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
