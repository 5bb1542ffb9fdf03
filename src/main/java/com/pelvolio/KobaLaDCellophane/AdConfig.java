/*
 * Reports no ad unit for any screen: hasAdUnit returns null whatever activity it is given.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.Activity;

/**
 * Stand-in for the ad service's configuration. The app's ad network is "none", so no screen has
 * an ad unit.
 */
final class AdConfig {
	private AdConfig() {
	}

	static String hasAdUnit(Activity activity) {
		return null;
	}
}
