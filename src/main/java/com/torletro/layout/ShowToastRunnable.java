/*
 * Shows a centered toast with the given text, duration and margins. It is built from the
 * application context rather than from the controller itself.
 */
package com.torletro.layout;

import android.view.Gravity;
import android.widget.Toast;

final class ShowToastRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final String message;
  /**
   * Passed straight to Toast.makeText, so it is expected to be Toast.LENGTH_SHORT or
   * Toast.LENGTH_LONG.
   */
  final int duration;
  final float horizontalMargin;
  final float verticalMargin;

  ShowToastRunnable(VideoPlayerController controller, String message, int duration, float horizontalMargin, float verticalMargin)
  {
    this.controller = controller;
    this.message = message;
    this.duration = duration;
    this.horizontalMargin = horizontalMargin;
    this.verticalMargin = verticalMargin;
  }

  @Override
  public final void run()
  {
    Toast toast = Toast.makeText(this.controller.getApplicationContext(), this.message, this.duration);
    // Centered, with no pixel offset.
    toast.setGravity(Gravity.CENTER, 0, 0);
    // Toast margins are fractions of the container's size, such as 0.1 for a tenth of its width or
    // height.
    toast.setMargin(this.horizontalMargin, this.verticalMargin);
    toast.show();
  }
}
