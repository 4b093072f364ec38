/*
 * Applies the audio track picked in a choice dialog. It stores the picked position on the shared
 * VideoPlayerController and switches the player only when that position differs from the active
 * one.
 */
package com.torletro.layout;

import android.content.DialogInterface;

final class AudioTrackDialogListener
  implements DialogInterface.OnClickListener
{
  final VideoPlayerController controller;

  AudioTrackDialogListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Negative values are dialog button identifiers, not list positions, so they are ignored.
    if (which >= 0)
    {
      this.controller.selectedAudioIndex = which;
      // mCurrAudioTrackIds maps a list position to a track id. currentAudioTrackIndex moves only
      // when setAudioTrack returns true, so a refused switch keeps the old index, and the dialog
      // closes either way.
      if ((this.controller.currentAudioTrackIndex != this.controller.selectedAudioIndex) && (this.controller.mediaPlayer.setAudioTrack(((Integer)this.controller.mCurrAudioTrackIds.get(this.controller.selectedAudioIndex)).intValue())))
        this.controller.currentAudioTrackIndex = this.controller.selectedAudioIndex;
      dialog.dismiss();
    }
  }
}
