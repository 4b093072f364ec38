package com.torletro.layout;

import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.widget.ControlBar;

/**
 * The control bars' timer ran out: they hide, and the system bars with them.
 */
final class HideControlBarsRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  HideControlBarsRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    ((ControlBar)this.controller.playerUiView.findViewById(R.id.layerTopUI)).hide();
    ((ControlBar)this.controller.playerUiView.findViewById(R.id.layerBottomUI)).hide();
    VideoPlayerController.hideSystemBars(this.controller);
  }
}
