/*
 * A counter shared by the whole process: the first call to next() returns 1001, and each later
 * call returns one more, from any thread.
 */
package com.pelvolio.KobaLaDCellophane;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent of the process.
 */
final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
