/*
 * Runnable that fills an Audio505718 screen's track-info fields from the AudioItem alone and then
 * opens dialog 2. Before filling them, it clears the screen's references to the running info task
 * and to the pending item.
 */
package com.pelvolio.KobaLaDCellophane;

final class Audio505718_ShowItemInfo
  implements Runnable
{
  final Audio505718 audio;
  final AudioItem item;

  Audio505718_ShowItemInfo(Audio505718 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Opens dialog 2 with artist, album, year and shoutcast empty; only title and description come
    // from the item.
    this.audio.removeDialog(3);
    this.audio.currentInfoTask = null;
    this.audio.pendingInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The scroll offset goes back to 0, so the dialog opens at the top and not where the last one
    // was left.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
