package com.pelvolio.KobaLaDCellophane;

import android.widget.Toast;

final class Audio505718$19
  implements Runnable
{
  final Audio505718 audio;

  Audio505718$19(Audio505718 paramAudio505718)
  {
    this.audio = paramAudio505718;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 and shows a long toast instead of dialog 2.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
