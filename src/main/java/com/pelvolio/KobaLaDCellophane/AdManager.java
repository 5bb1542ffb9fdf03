/*
 * Ad hooks with empty bodies: attachBanner leaves the layout untouched and refresh does nothing,
 * so calling either changes no state.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. The app's ad network is "none": no banner is attached and there
 * is nothing to refresh.
 */
final class AdManager {
	private AdManager() {
	}

	static void attachBanner(Activity activity, LinearLayout layout) {
	}

	static void refresh() {
	}
}
