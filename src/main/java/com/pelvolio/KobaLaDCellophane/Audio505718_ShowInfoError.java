/*
 * Runnable that tells an Audio505718 screen the user that track info could not be obtained.
 */
package com.pelvolio.KobaLaDCellophane;

import android.widget.Toast;

final class Audio505718_ShowInfoError
  implements Runnable
{
  final Audio505718 audio;

  Audio505718_ShowInfoError(Audio505718 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 and shows a long toast instead of dialog 2.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
