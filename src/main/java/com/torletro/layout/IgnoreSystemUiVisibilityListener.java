/*
 * Receives system UI visibility changes and does nothing with them; the held controller is never
 * read.
 */
package com.torletro.layout;

import android.view.View;

final class IgnoreSystemUiVisibilityListener
  implements View.OnSystemUiVisibilityChangeListener
{
  final VideoPlayerController controller;

  IgnoreSystemUiVisibilityListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void onSystemUiVisibilityChange(int visibility)
  {
  }
}
