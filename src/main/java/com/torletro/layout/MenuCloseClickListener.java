/*
 * Closes the menu on any click by calling the controller's hideMenu. The clicked view is not
 * inspected.
 */
package com.torletro.layout;

import android.view.View;

final class MenuCloseClickListener
  implements View.OnClickListener
{
  final VideoPlayerController controller;

  MenuCloseClickListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void onClick(View view)
  {
    this.controller.hideMenu();
  }
}
