/*
 * A page listener whose onComplete does nothing. The stored controller is not read here.
 */
package com.torletro.layout;

final class NoOpPageListener
  implements PageListener
{
  final VideoPlayerController controller;

  NoOpPageListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void onComplete()
  {
  }
}
