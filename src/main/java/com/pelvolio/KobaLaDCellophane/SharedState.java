package com.pelvolio.KobaLaDCellophane;

/**
 * A flag that is worked out once per process and then reused by every screen instance.
 */
final class SharedState {
	boolean checked;
	boolean enabled;
}
