/*
 * Drives the control bar from touches on it. A press calls setControlBarVisible with true, and a
 * release or cancel calls the controller's showPlaybackControls.
 */
package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;

final class ControlBarTouchListener
  implements View.OnTouchListener
{
  final VideoPlayerController controller;

  ControlBarTouchListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event)
  {
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      VideoPlayerController.setControlBarVisible(this.controller, true);
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      this.controller.showPlaybackControls();
      break;
    default:
      break;
    }
    // Returning true consumes every event, so this view keeps getting the rest of the gesture and
    // nothing underneath sees it.
    return true;
  }
}
