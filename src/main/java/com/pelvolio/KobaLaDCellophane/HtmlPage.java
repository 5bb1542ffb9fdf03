/*
 * Holds a loaded page's requested address and decoded body text, fixed at construction.
 */
package com.pelvolio.KobaLaDCellophane;

/**
 * A page as HtmlInfoTask reads it from a station's server: its address and its body text.
 */
class HtmlPage {
	final String url;
	final String text;

	HtmlPage(String url, String text) {
		this.url = url;
		this.text = text;
	}
}
