/*
 * Closes the menu view and brings back the playback controls. Without playerUiView nothing
 * happens; if no menu view is found the controls are still shown, and a menu that is already GONE
 * leaves everything unchanged.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.powerdvd.PDA111031_02.R;

final class HideMenuRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  HideMenuRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    if (this.controller.playerUiView != null)
    {
      View menuView = this.controller.playerUiView.findViewById(R.id.view_menu);
      if (menuView == null)
      {
        this.controller.showPlaybackControls();
      }
      else if (menuView.getVisibility() != View.GONE)
      {
        menuView.setVisibility(View.GONE);
        this.controller.showPlaybackControls();
      }
    }
  }
}
