/*
 * Applies one audio-track choice when its button becomes checked: the index is stored as selected,
 * then either switched on the live player or, with no player or after playback completed, recorded
 * as current directly.
 */
package com.torletro.layout;

import android.widget.CompoundButton;

import com.torletro.player.PlayerState;

final class AudioTrackCheckListener
  implements CompoundButton.OnCheckedChangeListener
{
  final VideoPlayerController controller;
  final int index;

  AudioTrackCheckListener(VideoPlayerController controller, int index)
  {
    this.controller = controller;
    this.index = index;
  }

  @Override
  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    if (isChecked)
    {
      this.controller.selectedAudioIndex = this.index;
      if ((this.controller.mediaPlayer != null) && (PlayerState.PLAYBACK_COMPLETED != this.controller.mediaPlayer.getState()))
      {
        // currentAudioTrackIndex moves only if the player accepts the track id, so a refused
        // switch keeps the previous current track.
        if (this.controller.mediaPlayer.setAudioTrack(((Integer)this.controller.mCurrAudioTrackIds.get(this.controller.selectedAudioIndex)).intValue()))
          this.controller.currentAudioTrackIndex = this.controller.selectedAudioIndex;
      }
      else
      {
        this.controller.currentAudioTrackIndex = this.controller.selectedAudioIndex;
      }
    }
  }
}
