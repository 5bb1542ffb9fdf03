/*
 * Finds a screen's title by index: the class name at that index of activity_000_classes picks a
 * string resource, and the app name covers every other case.
 */
package com.pelvolio.KobaLaDCellophane;

import android.content.Context;

/**
 * The title of the screen at an index of activity_000_classes: its label, or the app's name for
 * an index that names none.
 */
final class ActivityTitles {
	private ActivityTitles() {
	}

	static String get(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			// getIdentifier returns 0 when no string resource has that name, so such a class falls
			// through to the app name, as an out-of-range index does.
			int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
			if (id != 0) {
				return context.getString(id);
			}
		}
		return context.getString(R.string.app_name);
	}
}
