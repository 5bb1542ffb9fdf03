/*
 * Lists the states of loading, expanding and saving a playlist, from in progress to each stage's
 * outcomes, plus UNKNOWN.
 */
package com.pelvolio.KobaLaDCellophane;

/**
 * The state of the playlist manager's work, as stored in its preferences.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
