/*
 * Action for the settings dialog that posts the prepared PlayVideoRunnable to the controller's
 * handler, reaching the controller through the owning permission callback.
 */
package com.torletro.layout;

final class PostPlayVideoRunnable
  implements Runnable
{
  final PlayVideoPermissionCallback outer;
  final PlayVideoRunnable task;

  PostPlayVideoRunnable(PlayVideoPermissionCallback callback, PlayVideoRunnable task)
  {
    this.outer = callback;
    this.task = task;
  }

  @Override
  public final void run()
  {
    this.outer.controller.mHandler.post(this.task);
  }
}
