/*
 * Turns the result of one item's track-info lookup into the screen's info fields and opens dialog
 * 2. Both branches clear the current task and the pending item, empty the shoutcast text, reset
 * the scroll offset and set showingTrackInfo. The screen therefore ends in the same state whether
 * or not info arrived; only the artist, album and year differ.
 */
package com.pelvolio.KobaLaDCellophane;

final class Audio505718_TrackInfoListener
  implements TrackInfoListener
{
  final Audio505718 audio;
  final AudioItem item;

  Audio505718_TrackInfoListener(Audio505718 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before any field is filled, whether or not track info arrived.
    this.audio.removeDialog(3);
    this.audio.currentInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2, with artist, album and year left empty. Title and
    // description always come from the item.
    if (info != null)
    {
      // Tag values are copied as the lookup gives them; a null artist, album or year stays null
      // here, unlike the empty strings of the null branch below.
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.pendingInfoItem = null;
      this.audio.showDialog(2);
      return;
    }
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingInfoItem = null;
    this.audio.showDialog(2);
  }
}
