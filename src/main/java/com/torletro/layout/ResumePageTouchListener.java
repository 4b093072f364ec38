package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener on the resume page.
 */
final class ResumePageTouchListener
  implements View.OnTouchListener
{
  final ShowResumePageRunnable outer;

  ResumePageTouchListener(ShowResumePageRunnable param21)
  {
    this.outer = param21;
  }

  @Override
  public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
  {
    // Returns false, so the touch goes on to the page's click handling.
    return false;
  }
}
