/*
 * Handles the restart button on the resume page. It hides the page, drops this listener, reports
 * "false" to the script's onResumePageCallback, then restores the fullscreen UI.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.Button;

final class RestartButtonClickListener
  implements View.OnClickListener
{
  final ShowResumePageRunnable outer;
  final View resumePage;
  final Button button;

  RestartButtonClickListener(ShowResumePageRunnable outer, View resumePage, Button button)
  {
    this.outer = outer;
    this.resumePage = resumePage;
    this.button = button;
  }

  @Override
  public final void onClick(View view)
  {
    this.resumePage.setVisibility(View.GONE);
    // With the listener removed, further taps on this button do nothing.
    this.button.setOnClickListener(null);
    String[] args = new String[1];
    // "false" is the value sent for restart; ResumeButtonClickListener sends "true" for the same
    // callback.
    args[0] = "false";
    this.outer.controller.CallJSFunction("huf.pal.VideoPlayer.onResumePageCallback", args);
    this.outer.controller.setFullscreenUi();
  }
}
