/*
 * Turns HtmlPageLoader's two page events into one setter, so an implementer writes only
 * setShoutcastInfo. A page that ShoutcastInfo.of cannot parse also arrives as null.
 */
package com.pelvolio.KobaLaDCellophane;

/**
 * Gets the station status that HtmlInfoTask read, or null when the page could not be had, on the
 * main thread. As a page listener it takes a loaded page as the status it holds, and an error as
 * no status.
 */
interface ShoutcastInfoCallback extends HtmlPageLoader.Listener {
	void setShoutcastInfo(ShoutcastInfo info);

	@Override
	default void onPageLoaded(HtmlPage page) {
		setShoutcastInfo(ShoutcastInfo.of(page));
	}

	@Override
	default void onPageError(String url, int code) {
		setShoutcastInfo(null);
	}
}
