/*
 * When the overlay view reports a drawn frame, the player UI is invalidated through an
 * InvalidatePlayerUiRunnable passed to the controller's runOnUiThread.
 */
package com.torletro.layout;

import com.torletro.media.video.VideoOverlayView;

final class SubtitleDrawnListener
  implements VideoOverlayView.OnDrawnListener
{
  final VideoPlayerController controller;

  SubtitleDrawnListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void OnDrawn(VideoOverlayView view)
  {
    // The drawn view argument is not used; only the controller is needed.
    this.controller.runOnUiThread(new InvalidatePlayerUiRunnable(this));
  }
}
