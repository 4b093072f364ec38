package com.torletro.layout;

import android.widget.Toast;

/**
 * Runnable that shows a toast centered on screen.
 */
final class ShowToastRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final String message;
  final int duration;
  final float horizontalMargin;
  final float verticalMargin;

  ShowToastRunnable(VideoPlayerController paramVideoPlayerController, String paramString, int paramInt, float paramFloat1, float paramFloat2)
  {
    this.controller = paramVideoPlayerController;
    this.message = paramString;
    this.duration = paramInt;
    this.horizontalMargin = paramFloat1;
    this.verticalMargin = paramFloat2;
  }

  @Override
  public final void run()
  {
    // Built from the application context, so the toast does not hold this screen's context.
    Toast localToast = Toast.makeText(this.controller.getApplicationContext(), this.message, this.duration);
    // Gravity 17 is CENTER, with no pixel offset.
    localToast.setGravity(17, 0, 0);
    // Margins are fractions of the container's width and height.
    localToast.setMargin(this.horizontalMargin, this.verticalMargin);
    localToast.show();
  }
}
