/*
 * Fetches one page synchronously with HttpURLConnection and returns it whole as text, or null on
 * any failure; HtmlInfoTask calls it from its background work.
 */
package com.pelvolio.KobaLaDCellophane;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a page over HTTP.
 */
class HtmlPageLoader {

	/**
	 * Gets a page that was read, or the address of one that could not be and a negative code.
	 */
	interface Listener {
		void onPageLoaded(HtmlPage page);

		void onPageError(String url, int code);
	}

	/**
	 * The page at url, or null when the server can't be reached or answers other than 200 OK.
	 */
	static HtmlPage load(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// A station's server sends its stream instead of the page to anything but a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads until the stream ends, and the body is decoded as UTF-8 whatever charset the
			// server names.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new HtmlPage(url, out.toString("UTF-8"));
		} catch (IOException e) {
			// Any I/O failure, including a malformed URL, gives null, and the finally block still
			// disconnects.
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
