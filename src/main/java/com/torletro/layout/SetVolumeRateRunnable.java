package com.torletro.layout;

import com.torletro.player.PlayerCore;

final class SetVolumeRateRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final float level;

  SetVolumeRateRunnable(VideoPlayerController paramVideoPlayerController, float paramFloat)
  {
    this.controller = paramVideoPlayerController;
    this.level = paramFloat;
  }

  @Override
  public final void run()
  {
    if (this.controller.mediaPlayer != null)
    {
      PlayerCore localPlayer = this.controller.mediaPlayer;
      float f1 = this.level;
      // clamp the level to [0, 1] and scale it to the music stream range
      float f2 = f1 < 0.0F ? 0.0F : (f1 > 1.0F ? 1.0F : f1);
      // Stream 3 is the music stream. Example: level 0.5 with max 15 gives target 7 (truncated).
      // From current 10 that is three one-step lowers.
      int target = (int)(f2 * localPlayer.audioManager.getStreamMaxVolume(3));
      int current = localPlayer.audioManager.getStreamVolume(3);
      // When target equals current the loop runs zero times, so direction -1 has no effect.
      int direction = target > current ? 1 : -1;
      for (int step = 0; step < Math.abs(target - current); step++)
        localPlayer.audioManager.adjustSuggestedStreamVolume(direction, 3, 0);
    }
  }
}
