package com.torletro.layout;

import android.util.Log;

/**
 * Runnable that only logs.
 */
final class VideoPlayerController$23
  implements Runnable
{
  final VideoPlayerController controller;

  VideoPlayerController$23(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final void run()
  {
    // Writes a log line and changes no UI.
    Log.i(VideoPlayerController.TAG, "resetUI");
  }
}
