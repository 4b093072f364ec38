package com.torletro.layout;

import android.media.AudioManager;

import com.torletro.player.PlayerCore;

final class SetVolumeRateRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final float level;

  SetVolumeRateRunnable(VideoPlayerController controller, float level)
  {
    this.controller = controller;
    this.level = level;
  }

  @Override
  public final void run()
  {
    if (this.controller.mediaPlayer != null)
    {
      PlayerCore player = this.controller.mediaPlayer;
      float requested = this.level;
      // clamp the level to [0, 1] and scale it to the music stream range
      float clamped = requested < 0.0F ? 0.0F : (requested > 1.0F ? 1.0F : requested);
      // Example: level 0.5 with max 15 gives target 7 (truncated).
      // From current 10 that is three one-step lowers.
      int target = (int)(clamped * player.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      int current = player.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      // When target equals current the loop runs zero times, so ADJUST_LOWER has no effect.
      int direction = target > current ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
      for (int step = 0; step < Math.abs(target - current); step++)
        player.audioManager.adjustSuggestedStreamVolume(direction, AudioManager.STREAM_MUSIC, 0);
    }
  }
}
