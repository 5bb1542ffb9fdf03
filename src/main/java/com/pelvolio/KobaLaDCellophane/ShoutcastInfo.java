/*
 * of() strips the tags from a fetched page, splits the text and parses the counts into a new
 * instance. EMPTY is a shared instance whose counts are zero and whose name is "".
 */
package com.pelvolio.KobaLaDCellophane;

/**
 * A station's status from its server's 7.html page, whose body is a comma-separated list:
 * current listeners, stream status (1 online), peak listeners, max listeners, unique listeners,
 * bitrate and song title. empty() is the one instance that stands for no status.
 */
class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	int online;
	int currentListeners;
	int listenerLimit;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String name = "";

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * The status that a 7.html page holds, or null when its list is short or a count is not a
	 * number. The unique listeners are not kept. The song title is the rest of the list, commas
	 * and all.
	 */
	static ShoutcastInfo of(HtmlPage page) {
		// Splitting with a limit of 7 keeps the rest of the text whole. For example,
		// "<body>12,1,30,100,25,128,Artist, Song</body>" gives the title "Artist, Song".
		String[] fields = page.text.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Six fields or fewer means the page is not a status list.
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			// The server's limit is both the "of" in the listener count and the max listeners
			info.listenerLimit = Integer.parseInt(fields[3].trim());
			info.maxListeners = info.listenerLimit;
			// Field 4 is skipped; bitrate is field 5.
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.name = fields[6].trim();
		return info;
	}

	/**
	 * The song title that the station is playing, or "".
	 */
	String getName() {
		return name;
	}
}
