package com.pelvolio.KobaLaDCellophane;

import android.app.IntentService;
import android.content.Intent;

// TODO(helper): all of it
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
