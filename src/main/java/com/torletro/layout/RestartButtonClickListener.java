package com.torletro.layout;

import android.view.View;
import android.widget.Button;

/**
 * Handles the restart button. It also keeps the page and the button so it can detach itself.
 */
final class RestartButtonClickListener
  implements View.OnClickListener
{
  final ShowResumePageRunnable outer;
  final View localView;
  final Button localButton;

  RestartButtonClickListener(ShowResumePageRunnable param21, View paramView, Button paramButton)
  {
    this.outer = param21;
    this.localView = paramView;
    this.localButton = paramButton;
  }

  @Override
  public final void onClick(View paramView)
  {
    // Hides the page and drops this listener, so a second tap cannot fire the callback again.
    this.localView.setVisibility(8);
    this.localButton.setOnClickListener(null);
    String[] arrayOfString = new String[1];
    // "false" means start over instead of resuming.
    arrayOfString[0] = "false";
    this.outer.controller.CallJSFunction("huf.pal.VideoPlayer.onResumePageCallback", arrayOfString);
    this.outer.controller.setFullscreenUi();
  }
}
