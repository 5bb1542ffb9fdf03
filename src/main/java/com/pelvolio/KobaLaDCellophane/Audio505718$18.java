package com.pelvolio.KobaLaDCellophane;

final class Audio505718$18
  implements Runnable
{
  final Audio505718 audio;
  final AudioItem item;

  Audio505718$18(Audio505718 paramAudio505718, AudioItem paramAudioItem)
  {
    this.audio = paramAudio505718;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Opens dialog 2 with artist, album, year and shoutcast empty; only title and description come
    // from the item.
    this.audio.removeDialog(3);
    Audio505718.access$5000(this.audio);
    Audio505718.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio505718.access$4700(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
