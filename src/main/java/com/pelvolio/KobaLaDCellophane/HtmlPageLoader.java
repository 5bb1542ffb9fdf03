package com.pelvolio.KobaLaDCellophane;

// TODO(track info helper)
class HtmlPageLoader {
	interface Listener {
		void onPageLoaded(HtmlPage page);

		void onPageError(String url, int code);
	}
}
