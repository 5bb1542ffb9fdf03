/*
 * Derives a status-page address from a stream URL, loads it on a background thread and turns it
 * into a ShoutcastInfo for the callback on the main thread.
 */
package com.pelvolio.KobaLaDCellophane;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's station status from the 7.html page of the stream's server
 * (http://host:port/7.html) and hands it to its callback, or null when the page can't be had.
 */
class HtmlInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	private final ShoutcastInfoCallback callback;

	HtmlInfoTask(ShoutcastInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... params) {
		HtmlPage page;
		try {
			URL stream = new URL(params[0]);
			// Only the stream's host and port are kept; a stream URL with no port gives -1, which
			// makes the page URL use the http default port.
			page = HtmlPageLoader.load(new URL("http", stream.getHost(), stream.getPort(), "/7.html").toString());
		} catch (MalformedURLException e) {
			return null;
		}
		return page != null ? ShoutcastInfo.of(page) : null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo result) {
		callback.setShoutcastInfo(result);
	}
}
