/*
 * run checks whether playerUiView is null but has no statement for either case, so running it
 * changes nothing.
 */
package com.torletro.layout;

final class ShowControlDefaultRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  ShowControlDefaultRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    if (this.controller.playerUiView == null)
    {
    }
  }
}
