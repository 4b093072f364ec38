package com.torletro.layout;

import android.view.View;

final class VideoPlayerController$6
  implements View.OnClickListener
{
  final VideoPlayerController controller;

  VideoPlayerController$6(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final void onClick(View paramView)
  {
    // Any click on this view toggles the controls overlay; the clicked view itself is unused.
    VideoPlayerController.access$12200(this.controller);
  }
}
