/*
 * An empty click handler. Installing it makes the resume page clickable, so taps stop at the page
 * instead of reaching views behind it.
 */
package com.torletro.layout;

import android.view.View;

final class ResumePageClickListener
  implements View.OnClickListener
{
  final ShowResumePageRunnable outer;

  ResumePageClickListener(ShowResumePageRunnable outer)
  {
    this.outer = outer;
  }

  @Override
  public final void onClick(View view)
  {
  }
}
