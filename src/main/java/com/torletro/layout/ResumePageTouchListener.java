/*
 * Returns false for every touch on the resume page, so the view's own handling, including its
 * click listener, still runs.
 */
package com.torletro.layout;

import android.view.MotionEvent;
import android.view.View;

final class ResumePageTouchListener
  implements View.OnTouchListener
{
  final ShowResumePageRunnable outer;

  ResumePageTouchListener(ShowResumePageRunnable outer)
  {
    this.outer = outer;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event)
  {
    return false;
  }
}
