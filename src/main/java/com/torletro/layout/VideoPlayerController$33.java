package com.torletro.layout;

import android.view.View;

final class VideoPlayerController$33
  implements View.OnSystemUiVisibilityChangeListener
{
  final VideoPlayerController controller;

  VideoPlayerController$33(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  /**
   * Empty body: system UI visibility changes are ignored.
   */
  @Override
  public final void onSystemUiVisibilityChange(int paramInt)
  {
  }
}
