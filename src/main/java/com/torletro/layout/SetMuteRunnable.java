package com.torletro.layout;

import android.media.AudioManager;

final class SetMuteRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final boolean mute;

  SetMuteRunnable(VideoPlayerController controller, boolean mute)
  {
    this.controller = controller;
    this.mute = mute;
  }

  @Override
  public final void run()
  {
    if (this.controller.mediaPlayer != null)
    {
      // Mutes or unmutes the music stream; the volume icon is set to level 0 either way.
      this.controller.mediaPlayer.audioManager.setStreamMute(AudioManager.STREAM_MUSIC, this.mute);
      this.controller.volumeButton.setImageLevel(0);
    }
  }
}
