package com.torletro.layout;

/**
 * Page listener that ignores every page event.
 */
final class VideoPlayerController$11
  implements PageListener
{
  final VideoPlayerController controller;

  VideoPlayerController$11(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  /**
   * Does nothing, so page events have no effect on playback.
   */
  @Override
  public final void onComplete()
  {
  }
}
