/*
 * Deactivates the player first and then calls its event listener's onDeactivated, so the listener
 * sees an inactive player; a missing player or listener skips that step.
 */
package com.torletro.layout;

import com.torletro.player.PlayerCore;

final class StopVideoNotifyRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  StopVideoNotifyRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    if (this.controller.mediaPlayer != null)
    {
      PlayerCore player = this.controller.mediaPlayer;
      player.setActive(false);
      if (player.eventListener != null)
        player.eventListener.onDeactivated();
    }
  }
}
