package com.torletro.layout;

/**
 * Runnable that changes no state.
 */
final class VideoPlayerController$29
  implements Runnable
{
  final VideoPlayerController controller;

  VideoPlayerController$29(VideoPlayerController paramVideoPlayerController)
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
