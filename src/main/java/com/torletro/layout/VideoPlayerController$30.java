package com.torletro.layout;

/**
 * Runnable holding its controller; run() only reads controlPanel and changes no state.
 */
final class VideoPlayerController$30
  implements Runnable
{
  final VideoPlayerController controller;

  VideoPlayerController$30(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final void run()
  {
    if (this.controller.playerUiView == null);
  }
}
