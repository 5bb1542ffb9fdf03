/*
 * Listener for a station page load: a loaded page is parsed by ShoutcastInfo.of and shown as track
 * info for the item, while a failed load can only record its URL on the screen and never shows a
 * dialog.
 */
package com.pelvolio.KobaLaDCellophane;

final class Audio505718_StationPageListener
  implements HtmlPageLoader.Listener
{
  final Audio505718 audio;
  final AudioItem item;

  Audio505718_StationPageListener(Audio505718 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onPageLoaded(HtmlPage page)
  {
    this.audio.showTrackInfo(this.item, ShoutcastInfo.of(page));
  }

  @Override
  public final void onPageError(String url, int code)
  {
    // Only codes -1 and -3 store the address in lastBadHtml; every other code returns without
    // changing anything.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastBadHtml = url;
  }
}
