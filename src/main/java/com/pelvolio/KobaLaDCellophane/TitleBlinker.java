/*
 * The owner sets running to true and posts task to start it. Once started, task posts itself again
 * every 500 ms. Clearing running ends the loop at the next tick, so one more step can be pending
 * until then.
 */
package com.pelvolio.KobaLaDCellophane;

import android.os.Handler;

/**
 * Runs a task every interval while running is set; the owner starts and stops it through the
 * handler.
 */
final class TitleBlinker {
	final Handler handler = new Handler();
	final int interval = 500;
	boolean running;
	final Runnable task;

	TitleBlinker(final Runnable step) {
		task = new Runnable() {
			@Override
			public final void run() {
				if (running) {
					step.run();
					// Re-posting only after step runs means a step that throws ends the loop.
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
