/*
 * A plain two-value enum with no fields or behaviour of its own.
 */
package com.pelvolio.KobaLaDCellophane;

/**
 * Whether remote tracks are streamed or played from a downloaded copy.
 */
enum QualityMode {
	STREAM,
	DOWNLOAD
}
