/*
 * Only logs "resetUI" at info level under the controller's tag. No view or player state changes.
 */
package com.torletro.layout;

import android.util.Log;

final class ResetUiLogRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  ResetUiLogRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    Log.i(VideoPlayerController.TAG, "resetUI");
  }
}
