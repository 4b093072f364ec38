package com.torletro.layout;

final class PauseVideoRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final boolean showControls;

  PauseVideoRunnable(VideoPlayerController controller, boolean showControls)
  {
    this.controller = controller;
    this.showControls = showControls;
  }

  @Override
  public final void run()
  {
    // No-op when there is no player; controls are shown only after pause(), and only if requested.
    if (this.controller.mediaPlayer != null)
    {
      this.controller.mediaPlayer.pause();
      if (this.showControls)
        this.controller.showPlaybackControls();
    }
  }
}
