package com.torletro.layout;

final class ResumePlaybackRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final boolean hideControls;

  ResumePlaybackRunnable(VideoPlayerController controller, boolean hideControls)
  {
    this.controller = controller;
    this.hideControls = hideControls;
  }

  @Override
  public final void run()
  {
    // Controls are hidden even with no player; the pause broadcast, which asks other players to
    // pause, goes out before the player plays.
    if (this.hideControls)
      this.controller.hideBannerAd();
    if (this.controller.mediaPlayer != null)
    {
      this.controller.sendPauseBroadcast();
      this.controller.mediaPlayer.play();
    }
  }
}
