/*
 * Enables the next and previous buttons only when the controller's videoCount is above one. With a
 * single video, both are disabled.
 */
package com.torletro.layout;

import com.torletro.powerdvd.PDA111031_02.R;

final class EnableNextPreviousRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  EnableNextPreviousRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    // When the player UI has not been created, nothing is done.
    if (this.controller.playerUiView != null)
    {
      this.controller.playerUiView.findViewById(R.id.ImageButtonNext).setEnabled(this.controller.videoCount > 1);
      this.controller.playerUiView.findViewById(R.id.ImageButtonPrevious).setEnabled(this.controller.videoCount > 1);
    }
  }
}
