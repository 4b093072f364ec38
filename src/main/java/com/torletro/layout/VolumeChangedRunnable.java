package com.torletro.layout;

import android.util.Log;

/**
 * Runnable that reports a volume change and updates the volume icon.
 */
final class VolumeChangedRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final String volume;

  VolumeChangedRunnable(VideoPlayerController controller, String volume)
  {
    this.controller = controller;
    this.volume = volume;
  }

  @Override
  public final void run()
  {
    Log.v(VideoPlayerController.TAG, "setVolume: position: " + this.volume);
    // The script side is told before the icon is updated.
    this.controller.CallJSFunction("huf.pal.VideoPlayer.onVolumeChange", null);
    // volume must parse as an int. Otherwise NumberFormatException is thrown after the script
    // call has already been made.
    this.controller.setVolumeIcon(this.controller.volumeButton, Integer.parseInt(this.volume));
  }
}
