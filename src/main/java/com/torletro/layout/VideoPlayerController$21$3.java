package com.torletro.layout;

import android.view.View;

/**
 * Handles the resume page's back button.
 */
final class VideoPlayerController$21$3
  implements View.OnClickListener
{
  final VideoPlayerController$21 outer;

  VideoPlayerController$21$3(VideoPlayerController$21 param21)
  {
    this.outer = param21;
  }

  @Override
  public final void onClick(View paramView)
  {
    // Asks the script side to stop playback.
    this.outer.controller.CallJSFunction("huf.pal.VideoPlayer.Stop", null);
  }
}
