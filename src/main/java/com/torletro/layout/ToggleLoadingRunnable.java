package com.torletro.layout;

import android.util.Log;

import com.torletro.powerdvd.PDA111031_02.R;

/**
 * Runnable that shows or hides the loading layer.
 */
final class ToggleLoadingRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final boolean show;

  ToggleLoadingRunnable(VideoPlayerController controller, boolean show)
  {
    this.controller = controller;
    this.show = show;
  }

  @Override
  public final void run()
  {
    Log.v(VideoPlayerController.TAG, "toggleLoading: show: " + this.show);
    if (this.show)
    {
      // 0 is VISIBLE.
      this.controller.findViewById(R.id.layerLoading).setVisibility(0);
      return;
    }
    // 8 is GONE, which removes the layer from layout.
    this.controller.findViewById(R.id.layerLoading).setVisibility(8);
  }
}
