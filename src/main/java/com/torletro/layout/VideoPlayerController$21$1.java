package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener on the resume page.
 */
final class VideoPlayerController$21$1
  implements View.OnTouchListener
{
  final VideoPlayerController$21 outer;

  VideoPlayerController$21$1(VideoPlayerController$21 param21)
  {
    this.outer = param21;
  }

  @Override
  public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
  {
    // Returns false, so the touch goes on to the page's click handling.
    return false;
  }
}
