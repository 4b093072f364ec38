/*
 * Unlocks the screen through the controller's static unlockScreen helper on every click of the
 * unlock button; the clicked view is not used.
 */
package com.torletro.layout;

import android.view.View;

final class UnlockButtonClickListener
  implements View.OnClickListener
{
  final VideoPlayerController controller;

  UnlockButtonClickListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void onClick(View view)
  {
    VideoPlayerController.unlockScreen(this.controller);
  }
}
