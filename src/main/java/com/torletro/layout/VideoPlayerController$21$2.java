package com.torletro.layout;

import android.view.View;

/**
 * Click listener on the resume page.
 */
final class VideoPlayerController$21$2
  implements View.OnClickListener
{
  final VideoPlayerController$21 outer;

  VideoPlayerController$21$2(VideoPlayerController$21 param21)
  {
    this.outer = param21;
  }

  /**
   * Empty, but having a click listener makes the page clickable, so taps on it stay off the views
   * beneath.
   */
  @Override
  public final void onClick(View paramView)
  {
  }
}
