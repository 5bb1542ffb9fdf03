/*
 * Reads the quality mode from the preferences file named after AudioActivity, falling back to
 * STREAM when nothing is stored.
 */
package com.pelvolio.KobaLaDCellophane;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the playback preferences that the audio screens share.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * The stored QUALITY_MODE name, or STREAM when none is stored.
	 */
	static QualityMode getQualityMode(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.pelvolio.KobaLaDCellophane.AudioActivity", Context.MODE_PRIVATE);
		// A stored string that is not a QualityMode name makes valueOf throw
		// IllegalArgumentException.
		return QualityMode.valueOf(prefs.getString("QUALITY_MODE", QualityMode.STREAM.name()));
	}
}
