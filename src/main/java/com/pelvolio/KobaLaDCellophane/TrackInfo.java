/*
 * A plain holder. The empty-string defaults mean a missing tag reads as "" rather than null.
 */
package com.pelvolio.KobaLaDCellophane;

/**
 * The tags of a track: artist, album and year, each empty where the track has none.
 */
class TrackInfo {
	String artist = "";
	String album = "";
	String year = "";
}
