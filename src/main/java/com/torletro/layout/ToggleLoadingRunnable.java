/*
 * Shows or hides the loading layer according to the flag given at construction, and logs the flag
 * on each run. The layer is found through the controller rather than through playerUiView.
 */
package com.torletro.layout;

import android.util.Log;
import android.view.View;

import com.torletro.powerdvd.PDA111031_02.R;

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
      this.controller.findViewById(R.id.layerLoading).setVisibility(View.VISIBLE);
      // The early return keeps the hide step from running after a show.
      return;
    }
    // GONE removes the layer from layout.
    this.controller.findViewById(R.id.layerLoading).setVisibility(View.GONE);
  }
}
