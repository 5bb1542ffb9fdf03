/*
 * Compares two possibly-null objects, deferring to the first one's equals when it is non-null.
 */
package com.pelvolio.KobaLaDCellophane;

/**
 * Null-safe equality: two nulls are equal.
 */
final class EqualityHelper {
	private EqualityHelper() {
	}

	static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
