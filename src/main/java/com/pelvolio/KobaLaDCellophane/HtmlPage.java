package com.pelvolio.KobaLaDCellophane;

// TODO(track info helper)
class HtmlPage {
}
