package com.torletro.layout;

/**
 * Runnable that changes no state.
 */
final class VideoPlayerController$28
  implements Runnable
{
  final VideoPlayerController controller;

  VideoPlayerController$28(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final void run()
  {
    // Runs with no effect whether or not playerUiView is null.
    if (this.controller.playerUiView == null)
    {
    }
  }
}
