package com.pelvolio.KobaLaDCellophane;

final class Audio505718$17
  implements TrackInfoListener
{
  final Audio505718 audio;
  final AudioItem item;

  Audio505718$17(Audio505718 paramAudio505718, AudioItem paramAudioItem)
  {
    this.audio = paramAudio505718;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before any field is filled, whether or not track info arrived.
    this.audio.removeDialog(3);
    Audio505718.access$5000(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2, with artist, album and year left empty. Title and
    // description always come from the item.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio505718.access$4700(this.audio);
      this.audio.showingTrackInfo = true;
      Audio505718.access$5300(this.audio);
      this.audio.showDialog(2);
      return;
    }
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio505718.access$4700(this.audio);
    this.audio.showingTrackInfo = true;
    Audio505718.access$5300(this.audio);
    this.audio.showDialog(2);
  }
}
