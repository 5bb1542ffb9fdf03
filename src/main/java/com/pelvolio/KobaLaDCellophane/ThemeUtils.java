/*
 * Static helpers with no state. The colour maths works on packed ARGB ints through
 * android.graphics.Color.
 */
package com.pelvolio.KobaLaDCellophane;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the theme and works out colours that stay readable on them.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The style resource that a theme attribute points at, or 0.
	 */
	static int getThemeStyle(Context context, int attr) {
		TypedValue value = new TypedValue();
		// An attribute that does not resolve gives 0, which is not a valid resource id, so callers
		// can test for it.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The colorPrimary of a style.
	 */
	static int getThemeColor(Context context, int styleId) {
		// Reads the app's own colorPrimary attribute from the given style, not from the current
		// theme.
		TypedArray a = context.obtainStyledAttributes(styleId, new int[] {R.attr.colorPrimary});
		try {
			// Black is used when the style does not set the attribute.
			return a.getColor(0, Color.BLACK);
		} finally {
			// The TypedArray is recycled even if getColor throws.
			a.recycle();
		}
	}

	/**
	 * A theme attribute's colour.
	 */
	static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Whether the attribute resolved is not checked; the data field is returned as the call
		// leaves it.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/**
	 * White on a dark colour, black on a light one.
	 */
	static int getOnColor(int color) {
		// Weighted brightness from 0 to 1. Pure red gives 0.299, so white text; yellow gives
		// 0.886, so black text.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance < 0.5 ? Color.WHITE : Color.BLACK;
	}

	/**
	 * The two colours mixed half and half.
	 */
	static int blend(int a, int b) {
		// Each channel is averaged with integer division, which rounds down. For example, 255 and
		// 0 give 127.
		return Color.argb((Color.alpha(a) + Color.alpha(b)) / 2, (Color.red(a) + Color.red(b)) / 2,
				(Color.green(a) + Color.green(b)) / 2, (Color.blue(a) + Color.blue(b)) / 2);
	}
}
