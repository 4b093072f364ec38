/*
 * Back button on the resume page. It calls the script's Stop function with no arguments.
 */
package com.torletro.layout;

import android.view.View;

final class ResumePageBackClickListener
  implements View.OnClickListener
{
  final ShowResumePageRunnable outer;

  ResumePageBackClickListener(ShowResumePageRunnable outer)
  {
    this.outer = outer;
  }

  @Override
  public final void onClick(View view)
  {
    this.outer.controller.CallJSFunction("huf.pal.VideoPlayer.Stop", null);
  }
}
