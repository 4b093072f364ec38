/*
 * Fades the seek message and the simple control bar in, from fully transparent to fully opaque,
 * and marks both visible. It then queues seekMessageHideRunnable on the controller's handler.
 */
package com.torletro.layout;

import android.view.View;
import android.view.animation.AlphaAnimation;

final class ShowSeekMessageRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  ShowSeekMessageRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    // Each view gets its own AlphaAnimation instance.
    VideoPlayerController.startFade(this.controller.seekMessageLayout, new AlphaAnimation(0.0F, 1.0F));
    VideoPlayerController.startFade(this.controller.simpleControlBar, new AlphaAnimation(0.0F, 1.0F));
    this.controller.seekMessageLayout.setVisibility(View.VISIBLE);
    this.controller.simpleControlBar.setVisibility(View.VISIBLE);
    // Schedules HideSeekMessageRunnable 200 ms later.
    this.controller.mHandler.postDelayed(this.controller.seekMessageHideRunnable, 200L);
  }
}
