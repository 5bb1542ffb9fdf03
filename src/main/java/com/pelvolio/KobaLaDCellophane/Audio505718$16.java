package com.pelvolio.KobaLaDCellophane;

final class Audio505718$16
  implements HtmlPageLoader.Listener
{
  final Audio505718 audio;
  final AudioItem item;

  Audio505718$16(Audio505718 paramAudio505718, AudioItem paramAudioItem)
  {
    this.audio = paramAudio505718;
    this.item = paramAudioItem;
  }

  @Override
  public final void onPageLoaded(HtmlPage paramHtmlPage)
  {
    Audio505718.access$3200(this.audio, this.item, paramHtmlPage);
  }

  @Override
  public final void onPageError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 store the message in lastBadHtml; every other code returns without
    // changing anything.
    switch (paramInt)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastBadHtml = paramString;
  }
}
