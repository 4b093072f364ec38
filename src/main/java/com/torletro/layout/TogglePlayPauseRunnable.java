package com.torletro.layout;

import android.util.Log;
import android.view.View;

import com.torletro.powerdvd.PDA111031_02.R;

final class TogglePlayPauseRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final boolean isPlay;

  TogglePlayPauseRunnable(VideoPlayerController controller, boolean isPlay)
  {
    this.controller = controller;
    this.isPlay = isPlay;
  }

  @Override
  public final void run()
  {
    // Nothing happens until playerUiView exists.
    if (this.controller.playerUiView != null)
    {
      Log.v(VideoPlayerController.TAG, "togglePlayPause: isPlay: " + this.isPlay);
      // When isPlay is true, Play shows (VISIBLE) and Pause is removed (GONE); false swaps them.
      this.controller.playerUiView.findViewById(R.id.ImageButtonPause).setVisibility(this.isPlay ? View.GONE : View.VISIBLE);
      this.controller.playerUiView.findViewById(R.id.ImageButtonPlay).setVisibility(!this.isPlay ? View.GONE : View.VISIBLE);
    }
  }
}
