package com.torletro.layout;

final class VideoPlayerController$38
  implements Runnable
{
  final VideoPlayerController controller;
  final boolean hideControls;

  VideoPlayerController$38(VideoPlayerController paramVideoPlayerController, boolean paramBoolean)
  {
    this.controller = paramVideoPlayerController;
    this.hideControls = paramBoolean;
  }

  @Override
  public final void run()
  {
    // Controls are hidden even with no player; the pause broadcast goes out before the player is
    // paused.
    if (this.hideControls)
      this.controller.hidePlaybackControls();
    if (this.controller.player != null)
    {
      this.controller.sendPauseBroadcast();
      this.controller.player.pause();
    }
  }
}
