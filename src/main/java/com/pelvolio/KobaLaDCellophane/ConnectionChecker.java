/*
 * Answers whether an active network is connected, using a context stored once by init; until init
 * runs, every answer is false.
 */
package com.pelvolio.KobaLaDCellophane;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. The program hands over its application context through
 * init before anything asks.
 */
final class ConnectionChecker {
	private static Context context;

	private ConnectionChecker() {
	}

	static void init(Context ctx) {
		// Keeps the application context rather than the caller's, so the static field holds no
		// activity or other short-lived context.
		context = ctx.getApplicationContext();
	}

	static boolean isConnected() {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and a missing active network both lead to false.
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Whether the network may be used for downloads now.
	 */
	static boolean isAllowed() {
		return isConnected();
	}
}
